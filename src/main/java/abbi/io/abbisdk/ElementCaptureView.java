/*
 * Turns touches on the current activity into captured element descriptions. A MappingWatcher,
 * built for the current activity with the shared touchPoint and this view as its listener, reports
 * touched views to onViewTouched, which either shows the capture overlay for dialog-tagged views
 * or runs ElementCapture. start and stop attach and detach the watcher, and bubble events rebuild,
 * detach or stop it.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.View;

public class ElementCaptureView extends BaseCaptureView implements TouchAndPageMapper.MappingListener {

    private MappingWatcher mapper;
    /**
     * Starts at the display size and is handed to every MappingWatcher this view builds.
     */
    private Point touchPoint = ViewUtils.getDisplaySize();

    public ElementCaptureView(CaptureCallbacks listener) {
        super(listener);
        // The watcher is only built here; it receives touches once start() attaches it.
        mapper = new MappingWatcher(AppInspector.getInstance().getCurrentActivity(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, touchPoint, this);
    }

    private void startCapture(final int touchX, final int touchY, final View cur_view) {
        try {
            // onCaptureStarted fires only after captureView returns; if captureView throws, the
            // error is logged and the listener hears nothing.
            ElementCapture.captureView(touchX, touchY, cur_view, true, new ElementCapture.CaptureListener() {
                @Override
                public void onFailed() {
                    // A failed capture ends the capture session instead of reporting a step.
                    if (listener != null) {
                        listener.onCaptureFinished();
                    }
                }

                @Override
                public void onCaptured(ElementDescription stepData) {
                    try {
                        // A null description is dropped without telling the listener.
                        if (stepData != null && listener != null) {
                            listener.onStepCaptured(stepData, cur_view);
                        }
                    } catch (Exception e) {
                        AbbiLog.error(e.toString());
                    }
                }
            });

            if (listener != null) {
                listener.onCaptureStarted();
            }
        } catch (Exception e) {
            AbbiLog.error("Exception while trying to create element description. error: %s", e.getMessage());
        }
    }

    @Override
    public void start() {
        super.start();
        mapper.attach();
    }

    @Override
    void captureElement(int touchX, int touchY, View v) {
        startCapture(touchX, touchY, v);
    }

    @Override
    public void onElementTouched(View view, ElementDescription stepData, int x, int y, boolean wasTapStep) {}

    @Override
    public boolean onViewTouched(View view, int x, int y, boolean wasTapStep) {
        try {
            // Only a tag that is present and true shows the overlay; a missing or false tag goes
            // to startCapture.
            if (view.getTag(dialogTagKey) != null && (boolean) view.getTag(dialogTagKey))
                showCaptureOverlay(x, y, view, false);
            else
                startCapture(x, y, view);
        } catch (Exception e) {
            AbbiLog.error("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }

        // True is returned even when handling the touch threw.
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        mapper.detach();
    }

    @Override
    public void onBubbleShown() {
        // A fresh watcher for whichever activity is current when the bubble appears replaces the
        // stored one.
        mapper = new MappingWatcher(AppInspector.getInstance().getCurrentActivity(),
                R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, touchPoint, this);
        mapper.attach();
    }

    @Override
    public void onBubbleHidden() {
        mapper.detach();
    }

    @Override
    public void onBubbleUpdated() {
        // Any bubble update ends capture through stop(), which also detaches the watcher.
        stop();
    }

    @Override
    public void onViewMapped(View v, boolean forward) {}
}
