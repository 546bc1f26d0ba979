/*
 * Records a multi-step walk-thru by running a WebCaptureView and showing progress in the bubble.
 * Steps reported by the capture view through onStepCaptured flash a highlight over the element and
 * show the step's name. In precise mode the user picks an element with the bubble and onInit
 * replays a touch on it; approving then holds back the step display until onHide.
 * onCaptureComplete returns to PowerModeScreen when nothing was recorded, or else pushes a
 * SaveCapturePresenter with every step that serialised, typed 6 for smart walk-thrus and 1
 * otherwise. captureStarted, once set, is passed in every later bubble state.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkThruCaptureFragment extends WalkMeBaseFragment implements BaseCaptureView.CaptureCallbacks, BubbleController, BubbleHost {

    /**
     * Built with this fragment as its callbacks, so step and completion events arrive here.
     */
    private BaseCaptureView walkThruController = new WebCaptureView(this);
    /**
     * Mirrors setActive; while true, activate does not forward bubble updates to the capture view.
     */
    private boolean preciseMode = false;
    /**
     * Name of the latest step, shown again by onHide; null until the first step.
     */
    private String lastStepName;
    /**
     * True from onInit until onHide; meanwhile steps still update lastStepName but skip the
     * overlay and bubble text.
     */
    private boolean approving = false;
    /**
     * Chooses the bubble title and the save type, 6 when true and 1 otherwise.
     */
    private boolean smartWalkThru = false;
    /**
     * Set by the first step or approval and never reset in this class.
     */
    private boolean captureStarted = false;


    public WalkThruCaptureFragment(SdkSession sdk, boolean isSmartWalkThru) {
        super(sdk);
        smartWalkThru = isSmartWalkThru;
    }

    @Override
    public void register() {
        super.register();
        walkThruController.start();
        if (isSdkReady()) {
            sdk.getBubble().setBubbleListener(this);
            sdk.getBubble().setPreciseCaptureListener2(this);
            sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 8, true));
        }
    }

    @Override
    public void onStepCaptured(ElementDescription featureElement, View view) {
        // The analytics event is best effort; a failure is logged and capture goes on.
        try {
            JSONObject extras = new JSONObject();
            extras.put("action", "capture_step_simple");
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, extras);
        }catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        captureStarted = true;

        // Web steps are named by their element text; other views by ViewUtils.getViewName.
        if (featureElement != null && featureElement.hasWebElemDesc()) {
            lastStepName = featureElement.getText();
        } else {
            lastStepName = ViewUtils.getViewName(view);
        }


        if (!approving) {
            final RectF rect;
            // Element bounds are used only for a WebView with a web description; otherwise the
            // whole view's bounds.
            if (view instanceof WebView && featureElement != null && featureElement.getWebElemDesc() != null) {
                rect = featureElement.getWebElemDesc().getBounds();
            }else{
                rect = ViewUtils.getViewBounds(view);
            }
            showOverlay(rect);
            // The overlay is removed 50 ms after being added, so it shows as a brief flash.
            removeViewDelayed(50);
            sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, lastStepName, 8, true));
        }
    }

    @Override
    public void onCaptureComplete(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> images) {
        // With null or no steps there is nothing to save, so the screen returns to
        // PowerModeScreen.
        if (elements == null || elements.size() == 0) {
            pushScreen(new PowerModeScreen(sdk));
        } else {
            JSONArray array = new JSONArray();
            for (WalkthroughElement elem : elements) {
                try {
                    // A step that fails to serialise is logged and left out; the rest are still
                    // saved.
                    array.put(elem.toJson());
                } catch (Exception e) {
                    AbbiLog.error(e.toString());
                }
            }
            pushScreen(new SaveCapturePresenter(sdk, array, null, smartWalkThru ? 6 : 1, null, images));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        walkThruController.stop();
        walkThruController.setListener(null);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        preciseMode = active;
        // While active the capture view is stopped and the bubble state is hidden; inactive
        // restores the title and restarts capture.
        if (active) {
            sendMessage(BubbleStateFactory.createSwtHidden());
            walkThruController.stop();
        } else {
            sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 8, true));
            walkThruController.start();
        }
    }

    @Override
    public void activate() {
        super.activate();
        if (!preciseMode) {
            walkThruController.onBubbleUpdated();
        }

    }

    @Override
    public void onInit() {
        // Replays a touch on the highlighted element. For a WebView the touch point is the
        // element's centre minus the WebView's screen position: a WebView at (0, 200) and bounds
        // centred at (150, 500) give x 150, y 300. Other views get 0, 0. Exceptions are logged.
        try {
            JSONObject extras = new JSONObject();
            extras.put("action", "approve_selection");
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, extras);
            captureStarted = true;
            ViewHighlighter highlighter = sdk.getBubble().getCardResult();
            int x = 0;
            int y = 0;
            if (highlighter != null && highlighter.getView() instanceof WebView) {
                int[] web = new int[2];
                highlighter.getView().getLocationOnScreen(web);
                x = (int) highlighter.getCurrentPath().getWebElemDesc().getBounds().centerX() - web[0];
                y = (int) highlighter.getCurrentPath().getWebElemDesc().getBounds().centerY() - web[1];
            }
            approving = true;
            sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, "Interact within selection to continue", 10, true));
            walkThruController.onElementTouched(highlighter.getView(), highlighter.getCurrentPath(), x, y, false);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pushScreen(new PowerModeScreen(sdk));
    }

    @Override
    public void onCaptureFinished() {
        sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, "Couldn't Capture", 8, false));
        // The failure text stays for 1000 ms on the calling thread's looper before the title
        // returns.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 8, true));
            }
        }, 1000);
    }

    @Override
    public void onShow2() {
        sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 11, true));
    }

    @Override
    public void onCaptureStarted() {
        try {
            JSONObject extras = new JSONObject();
            extras.put("action", "precise_started");
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, extras);
        }catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 9, true));
    }

    @Override
    public void onHide() {
        // Ends approval and shows the latest step name again.
        approving = false;
        sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, lastStepName, 8, true));
    }

    @Override
    public void onRelease() {
        // Sent when a precise selection is released; the bubble returns to the capture title.
        try {
            JSONObject extras = new JSONObject();
            extras.put("action", "precise_canceled");
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, extras);
        }catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        sendMessage(BubbleStateFactory.createPreciseCapture(captureStarted,true, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 8, true));
    }
}
