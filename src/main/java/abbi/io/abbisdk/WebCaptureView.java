/*
 * Records a walkthrough from user touches on native views and web views, collecting
 * WalkthroughElement steps and screenshots keyed by step number. The mapping watcher calls
 * onViewTouched. For a web view, it registers with ScreenListenerManager so the next bridge click
 * arrives in onClick2. For a native view, it records the element and takes the screenshot on the
 * main thread. A view already tagged by the base overlay reopens that overlay instead.
 * onViewMapped drops the last step when fromTapGoTo is false, and onBubbleUpdated hands all steps
 * and screenshots to the listener. start and stop attach and detach the watcher, the click
 * listener and both overlays.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class WebCaptureView extends BaseCaptureView implements TouchAndPageMapper.MappingListener, WMJsBridgeInterface.ClickListener, View.OnTouchListener {

    private MappingWatcher mapper;

    /**
     * Set to the touched web view in onViewTouched and cleared when a native view is touched;
     * onClick2 records a step only while it still resolves.
     */
    private WeakReference<WebView> webViewRef = null;
    private RelativeLayout overlay;
    private WeakReference<ViewGroup> parentRef;
    private SpotlightTarget highlight2;
    /**
     * Screenshot keys are the step count right after adding the step, so the first step has key 1;
     * dropping the last step removes the key equal to the old size.
     */
    private final ArrayList<WalkthroughElement> steps;
    private final HashMap<String, byte[]> screenshots;
    private WeakReference<Activity> activityRef;
    /**
     * Display size read once at construction and reused when onBubbleShown rebuilds the watcher.
     */
    private final Point touchPoint = ViewUtils.getDisplaySize();

    /**
     * Same id as the base class's dialogTagKey, so onViewTouched recognizes views the base overlay
     * marked.
     */
    private final int dialogTagKey2 = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    public WebCaptureView(CaptureCallbacks listener) {
        super(listener);
        activityRef = new WeakReference<>(AppInspector.getInstance().getCurrentActivity());
        // Created here but not attached until start.
        mapper = new MappingWatcher(activityRef.get(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, ViewUtils.getDisplaySize(), this);
        steps = new ArrayList<>();
        screenshots = new HashMap<>();
    }

    /**
     * Builds a step from the web element description and screenshots its rect; with go_to_edit it
     * also spotlights that rect. Null stepData does nothing, and any exception is logged.
     */
    private void handleHybridStep(final ElementDescription stepData, final WebView cur_view, final boolean go_to_edit) {
        try {
            if (stepData != null) {
                Activity activity = null;
                // Prefers the web view's own context when it is an activity, else the current
                // activity.
                if (cur_view.getContext() instanceof Activity && cur_view.getContext() != null)
                    activity = (Activity) cur_view.getContext();
                else
                    activity = AppInspector.getInstance().getCurrentActivity();

                ElementInfo details = stepData.getWebElemDesc();
                WalkthroughElement element = new WalkthroughElement(cur_view, activity,
                        details, details.getSelector(), details.getAttributes());
                if (steps != null) {
                    steps.add(element);
                    screenshots.put(Integer.toString(steps.size()), ActivityHelper.takeScreenshot(details.getRect()));
                }

                if (go_to_edit) {
                    showOverlay(cur_view, details.getRect());
                }

                if (listener != null) {
                    listener.onStepCaptured(stepData, cur_view);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Can't handle new hybrid step: " + e.getMessage());
        }
    }

    private void handleNativeElement(View cur_view, Activity activity, boolean go_to_edit) {
        try {
            // A step is added only with go_to_edit; the listener is notified either way, with null
            // step data.
            if (go_to_edit) {
                final WalkthroughElement capturedElement = new WalkthroughElement(cur_view, activity);
                steps.add(capturedElement);
                screenshots.put(Integer.toString(steps.size()), ActivityHelper.takeScreenshot(ViewUtils.getViewRect(cur_view)));
            }

            if (listener != null) {
                listener.onStepCaptured(null, cur_view);
            }
        } catch (Exception e) {
            AbbiLog.error("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
    }

    /**
     * Turns click capture off first, then spotlights rect inside webView, or the whole view when
     * rect is null. The overlay goes on the activity's content container, or on the root view when
     * that is not found. A touch inside the spotlight dismisses it.
     */
    private void showOverlay(View webView, RectF rect) {
        unregisterTouchListener();

        Activity activity = AppInspector.getInstance().getCurrentActivity();
        final int[] webViewLocation = new int[2];
        webView.getLocationInWindow(webViewLocation);
        highlight2 = (rect == null) ? new SpotlightTarget(activity, webView) :
                new SpotlightTarget(activity, webView, rect);
        final SpotlightDrawable walkMeDrawable = new SpotlightDrawable(highlight2);
        overlay = new RelativeLayout(activity);
        overlay.setTag("WALKME_VIEW");
        ViewGroup contentRoot = findContentRoot();
        if (contentRoot == null)
            contentRoot = (ViewGroup) ViewUtils.getRootView();
        parentRef = new WeakReference<ViewGroup>(contentRoot);
        overlay.setLayoutParams(buildLayoutParams());
        ViewUtils.setBackground(overlay, walkMeDrawable);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consume = false;
                if (highlight2.getBounds().contains(motionEvent.getX(), motionEvent.getY())) {
                    dismissOverlay();
                    TouchAndPageMapper.getInstance().ignoreEvent(motionEvent);
                    consume = true;
                }

                return !consume;
            }
        });
        parentRef.get().addView(overlay);
    }

    /**
     * Unlike removeOverlay, this also reports onCaptureStarted, so it serves the touch that
     * confirms the spotlight.
     */
    private void dismissOverlay() {
        if (parentRef != null && parentRef.get() != null)
            parentRef.get().removeView(overlay);

        if (listener != null) {
            listener.onCaptureStarted();
        }
    }

    private void removeOverlay() {
        if (parentRef != null && parentRef.get() != null && overlay != null) {
            parentRef.get().removeView(overlay);
        }
    }

    // content container of the activity, or null when it can't be found
    private ViewGroup findContentRoot() {
        ViewGroup contentRoot = null;

        // Any exception during the lookup is swallowed and yields null.
        try {
            final View root = ViewUtils.getRootView();
            Activity activity = activityRef.get() != null ? activityRef.get() :
                    AppInspector.getInstance().getCurrentActivity();
            int id = ViewUtils.getContentViewId(activity, ActivityHelper.hasActionBar(activity));
            contentRoot = (ViewGroup) root.findViewById(id);
        } catch (Exception ignored) {
        }

        return contentRoot;
    }

    /**
     * Sizes the overlay to the parent's size and clears the action bar. On API 23 or lower with a
     * FrameLayout parent, the bar height is added to the height; otherwise it becomes a top
     * margin. Example: a 1080x1700 parent with a 150 px bar gives 1080x1850 in the first case,
     * else 1080x1700 with topMargin 150.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        Activity activity = activityRef.get() != null ? activityRef.get() :
                AppInspector.getInstance().getCurrentActivity();

        final View root = ViewUtils.getRootView();
        boolean hasActionBar = ActivityHelper.hasActionBar(activity);
        ViewGroup parent = (parentRef != null && parentRef.get() != null) ? parentRef.get() : findContentRoot();
        if (parent == null)
            parent = (ViewGroup) root;
        Point mWH = ViewUtils.getViewSize(activity, parent);
        int mTop = 0;
        if (hasActionBar)
            mTop = ViewUtils.getActionBarHeight(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mWH.x, mWH.y);
        if ((parent instanceof FrameLayout) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            params = new RelativeLayout.LayoutParams(mWH.x, mTop + mWH.y);
        else
            params.topMargin = mTop;
        return params;
    }

    /**
     * Adds this object as click listener and then turns capture on; unregisterTouchListener does
     * the same steps in reverse order.
     */
    private void registerTouchListener() {
        ScreenListenerManager.getInstance().addClickListener(this);
        ScreenListenerManager.getInstance().setCaptureClicks(true);
    }

    private void unregisterTouchListener() {
        ScreenListenerManager.getInstance().setCaptureClicks(false);
        ScreenListenerManager.getInstance().removeClickListener(this);
    }

    @Override
    public void start() {
        super.start();
        mapper.attach();
    }

    @Override
    void captureElement(int touchX, int touchY, View v) {
        handleNativeElement(v, AppInspector.getInstance().getCurrentActivity(), true);
    }

    @Override
    public void onClick2(ElementInfo element) {
        // Records the clicked web element against the remembered web view without opening an
        // overlay. Click capture is turned off afterwards even when nothing was recorded, so each
        // registration yields at most one step.
        if (element != null && webViewRef != null && webViewRef.get() != null) {
            ElementDescription stepData = new ElementDescription();
            stepData.setWebElemDesc(element);
            stepData.setActivityName(AppInspector.getInstance().getCurrentActivity().getClass().getCanonicalName());
            stepData.setScreen(EventTracker.getInstance().getCurrentView());
            handleHybridStep(stepData, webViewRef.get(), false);
        }
        unregisterTouchListener();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Set on native views spotlighted in onElementTouched; returning false lets their touches
        // continue.
        return false;
    }

    @Override
    public void onElementTouched(final View cur_view, ElementDescription stepData, int x, int y, boolean fromTapGoTo) {
        // Web views take the hybrid path, which opens its own overlay. Native views get a step,
        // then a whole-view spotlight, and then this object as their touch listener.
        if (cur_view instanceof WebView) {
            handleHybridStep(stepData, (WebView) cur_view, true);
        } else {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            if (activity != null) {
                AbbiLog.warn("onMappedViewTouch() current activity returned null.");
                handleNativeElement(cur_view, activity, true);
            }

            showOverlay(cur_view, null);
            cur_view.setOnTouchListener(this);
        }
    }

    @Override
    public void onViewMapped(View view, boolean fromTapGoTo) {
        // Web views are ignored. With fromTapGoTo the listener is only notified, because
        // handleNativeElement adds no step without go_to_edit. Otherwise the latest step and its
        // screenshot are dropped, and nothing happens when there are none.
        if (!(view instanceof WebView)) {
            if (fromTapGoTo) {
                handleNativeElement(view, AppInspector.getInstance().getCurrentActivity(), false);
            } else if (steps.size() > 0) { // remove element
                // The key is read before the step is removed, while size still names the last
                // step; with 3 steps, key 3 and the third step go.
                screenshots.remove(Integer.toString(steps.size()));
                steps.remove(steps.size() - 1);
            }
        }
    }

    @Override
    public boolean onViewTouched(final View cur_view, final int x, final int y, boolean wasTapStep) {
        // A view marked by the base overlay reopens the overlay with consume set, and the touch
        // returns true.
        if (cur_view.getTag(dialogTagKey2) != null && (boolean) cur_view.getTag(dialogTagKey2)) {
            showCaptureOverlay(x, y, cur_view, true);

            return true;
        } else {
            final Activity activity = AppInspector.getInstance().getCurrentActivity();
            if (activity == null) {
                AbbiLog.warn("onMappedViewTouch() current activity returned null.");

                return false;
            }

            // The step for a web view is recorded later in onClick2, from the bridge click.
            if (cur_view instanceof WebView) {
                webViewRef = new WeakReference<>((WebView) cur_view);
                registerTouchListener();
            } else {
                webViewRef = null;
                AbbiLog.debug("onMappedViewTouch() current activity %s", activity.getClass().getSimpleName());
                try {
                    // record the native element; its screenshot is taken on the main thread
                    final WalkthroughElement capturedElement = new WalkthroughElement(cur_view, activity);
                    steps.add(capturedElement);
                    final RectF rect = ViewUtils.getViewRect(cur_view);
                    // The key is fixed now, so the screenshot posted to the main thread stays
                    // paired with this step even if more steps are added first.
                    final String key = Integer.toString(steps.size());
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                screenshots.put(key, ActivityHelper.takeScreenshot(rect));
                            } catch (Exception e) {
                                AbbiLog.error("failed to take a screenshot " + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    AbbiLog.error("message: " + e.getMessage());
                }
            }
            // Both web and native touches return false here.
            return false;
        }
    }

    @Override
    public void stop() {
        // Undoes start and removes both overlays; the base stop only leaves the event bus.
        super.stop();
        removeOverlay();
        hideCaptureOverlay();
        mapper.detach();
        unregisterTouchListener();
    }

    @Override
    protected void hideCaptureOverlay() {
        super.hideCaptureOverlay();
    }

    @Override
    public void onBubbleShown() {
        // A new watcher is built for the current activity on each resume, using the display size
        // stored at construction.
        mapper = new MappingWatcher(AppInspector.getInstance().getCurrentActivity(),
                R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, touchPoint, this);
        mapper.attach();
    }

    @Override
    public void onBubbleHidden() {}

    @Override
    public void onBubbleUpdated() {
        hideCaptureOverlay();
        if (listener != null) {
            // Passes null instead of an empty list or map when nothing was captured; otherwise the
            // live collections are handed over.
            listener.onCaptureComplete(steps.size() > 0 ? steps : null,
                    screenshots.size() > 0 ? screenshots : null);
        }
    }
}
