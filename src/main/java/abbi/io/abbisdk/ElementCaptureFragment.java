/*
 * Lets the user pick one on-screen element and hands it to a save screen. register starts an
 * ElementCaptureView and makes this object the bubble and precise-capture listener. An element can
 * arrive two ways: the capture view calls onStepCaptured, or activate reads the element the bubble
 * currently highlights. Both paths go through sendCapture, which builds a FeatureElement,
 * screenshots the element's bounds and pushes a SaveCapturePresenter. setActive pauses the capture
 * view while the bubble is active and resumes it otherwise, and unregister stops it for good.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementCaptureFragment extends WalkMeBaseFragment implements BaseCaptureView.CaptureCallbacks, BubbleHost {

    /**
     * Key of the stored flow to recapture when simulated, and key of the screenshot entry; null or
     * empty falls back to "1".
     */
    private String elementId;
    /**
     * When true, sendCapture starts from the stored flow's element and sends capture type 3
     * instead of 0.
     */
    private boolean simulated = false;
    /**
     * Screenshots keyed by element id, handed whole to SaveCapturePresenter; a second capture
     * under the same key replaces the first image.
     */
    private HashMap<String, byte[]> capturedImages = new HashMap<>();

    /**
     * Built with this fragment as its callbacks, so onStepCaptured and onCaptureFinished arrive
     * here; it only runs between register and unregister or setActive(true).
     */
    private BaseCaptureView captureController = new ElementCaptureView(this);


    public ElementCaptureFragment(SdkSession sdk) {
        super(sdk);
    }

    public ElementCaptureFragment(SdkSession sessionData, String elementId, boolean simulated) {
        this(sessionData);
        this.elementId = elementId;
        this.simulated = simulated;
    }


    /**
     * Any exception in building the element, taking the screenshot or pushing the screen is
     * logged, and then no save screen is shown.
     */
    private void sendCapture(ElementDescription elementDescription, String viewName, RectF bounds) {
        try {
            int captureType = 0;
            String defaultName = viewName;
            FeatureElement featureElement;
            if (simulated) {
                captureType = 3;
                // In simulated mode the name shown by default is the stored element's name, not
                // the captured view's name.
                ScreenElementItem flow = AppDataStore.getInstance().getFlow(elementId);
                featureElement = new FeatureElement(flow.getElement().toJson());
                featureElement.setDescription(elementDescription);
                defaultName = featureElement.getName();
            } else {
                featureElement = new FeatureElement();
                featureElement.setDescription(elementDescription);
            }

            // Example: elementId null gives the key "1"; elementId "abc" gives "abc".
            capturedImages.put(TextUtils.isEmpty(elementId) ? "1" : elementId, ActivityHelper.takeScreenshot(bounds));

            pushScreen(new SaveCapturePresenter(sdk, elementDescription.toJson().toString(), defaultName, captureType, featureElement, capturedImages));
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        captureController.start();
        // The capture view starts even without a bubble; only the listeners and the status text
        // need one.
        if (isSdkReady()) {
            sdk.getBubble().setBubbleListener(this);
            sdk.getBubble().setPreciseCaptureListener2(this);
            sendMessage(BubbleStateFactory.createTextBubble(false, "Capturing Element", true));
        }
    }

    @Override
    public void onStepCaptured(ElementDescription featureElement, View view) {
        String name;
        // Web elements are named by their label; native views by ViewUtils.getViewName.
        if (featureElement != null && featureElement.hasWebElemDesc()) {
            name = featureElement.getWebElemDesc().getLabel();
        } else {
            name = ViewUtils.getViewName(view);
        }
        sendCapture(featureElement, name, ViewUtils.getViewBounds(view));
    }

    @Override
    public void onCaptureComplete(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> attachments) {
        // do nothing
    }

    @Override
    public void unregister() {
        super.unregister();
        captureController.stop();
        captureController.setListener(null);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        sendMessage(BubbleStateFactory.createNavigate(active));
        // While the bubble is active the capture view is stopped, so touches are not captured as
        // elements.
        if (active) {
            captureController.stop();
        } else {
            captureController.start();
        }
    }

    @Override
    public void activate() {
        super.activate();
        // With overlay permission the screen returns to PowerModeScreen without capturing
        // anything.
        if (ViewUtils.isOverlayAllowed()) {
            pushScreen(new PowerModeScreen(sdk));
        } else {
            ViewHighlighter cardResult = sdk.getBubble().getCardResult();
            if (cardResult != null) {
                String viewName;
                RectF bounds;
                // For a web element the bounds come from its description, so the screenshot covers
                // the element and not the whole WebView.
                if (cardResult.getCurrentPath().hasWebElemDesc()) {
                    viewName = cardResult.getCurrentPath().getWebElemDesc().getLabel();
                    bounds = cardResult.getCurrentPath().getWebElemDesc().getBounds();
                } else {
                    viewName = ViewUtils.getViewName(cardResult.getView());
                    bounds = ViewUtils.getViewBounds(cardResult.getView());
                }
                sendCapture(cardResult.getCurrentPath(), viewName, bounds);
            }
        }
    }

    @Override
    public void onInit() {
        // do nothing
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pushScreen(new PowerModeScreen(sdk));
    }

    @Override
    public void onCaptureFinished() {
        // Shows the failure text, then restores the capturing text 1000 ms later on the calling
        // thread's looper.
        sendMessage(BubbleStateFactory.createTextBubble(false, "Couldn't Capture", false));
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(BubbleStateFactory.createTextBubble(false, "Capturing Element", true));
            }
        }, 1000);
    }

    @Override
    public void onShow2() {
        sendMessage(BubbleStateFactory.createTextBubble(true, "Capturing Element", true));
    }

    @Override
    public void onHide() {
        // do nothing
    }

    @Override
    public void onCaptureStarted() {
        // do nothing
    }

    @Override
    public void onRelease() {
        // do nothing
    }
}
