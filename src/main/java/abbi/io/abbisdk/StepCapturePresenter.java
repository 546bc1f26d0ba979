/*
 * Captures a tapped screen element and turns it into a step of a tour, then hands off to the step
 * editor. A capture reaches captureElement from onStepCaptured, or from activate when the bubble
 * already holds a result. For SWT tours it replaces the step in the id-keyed map and records a
 * screenshot; otherwise it edits the ordered step list. The action code picks the change: 1
 * replaces, 2 inserts before, 3 adds after. register, unregister and setActive start and stop the
 * capture view, so element picking runs only while this screen is registered and inactive.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StepCapturePresenter extends WalkMeBaseFragment implements BaseCaptureView.CaptureCallbacks, BubbleController, BubbleHost{
    /**
     * Screenshots keyed by the element id as a string; a non-null map from the constructor is used
     * as-is and passed on to every StepEditController.
     */
    private HashMap<String, byte[]> screenshots = new HashMap<>();
    /**
     * Used both as an index into the step list and as a key into the id-keyed step map, depending
     * on the tour type.
     */
    Tour walkThru;
    int elementId;
    /**
     * Action code read by applyStep and captureStepToMap: 1 replaces, 2 inserts before, 3 adds
     * after.
     */
    int action;
    private int stepIndex;

    private BaseCaptureView captureManager = new ElementCaptureView(this);

    public StepCapturePresenter(SdkSession sdk, Tour wt, int pos, int index, int actionType, HashMap<String, byte[]> shots) {
        super(sdk);
        elementId = pos;
        stepIndex = index;
        action = actionType;
        walkThru = wt;
        if(shots != null)
            screenshots = shots;
    }

    /**
     * The stepIndex parameter shadows the field, so changes here only affect the returned value.
     * If an exception is thrown, it is logged and the index is returned unchanged.
     */
    private int applyStep(WalkthroughElement element, int stepIndex, int addBefore, String imageName){
        try {
            List<PromotionStep> steps = walkThru.getSteps();
            PromotionStep oldStep = steps.get(elementId);
            // when the current step is not an overlay step, use the first overlay step instead
            for(PromotionStep step : steps) {
                if (oldStep.isOverlayStep()){
                    break;
                }
                if(step.isOverlayStep()){
                    oldStep = step;
                    break;
                }
            }
            String msg = null;
            // For a replace, the old step's swipe, action, skip and dismiss settings are copied
            // into the element before the new step is built from it.
            if(addBefore == 1)
                copyStepFields(element, oldStep);
            PromotionStep newStep = new PromotionStep(oldStep, element, imageName, addBefore);
            newStep.setStatus(addBefore);
            switch (addBefore) {
                case 1: // replace the existing step
                    // These settings are applied to the new step's element as well, so they hold
                    // whatever the constructor did with the element.
                    if(oldStep.getElement().hasSwipeSettings()){
                        newStep.getElement().setSwipeDirection(oldStep.getElement().getSwipeDirection());
                        newStep.getElement().setSwipeSensitivity(oldStep.getElement().getSwipeSensitivity());
                    }
                    newStep.getElement().setActionType(oldStep.getElement().getActionType());
                    newStep.getElement().setSkippable(oldStep.getElement().isSkippable());
                    newStep.getElement().setDismissOnAnyTap(oldStep.getElement().isDismissOnAnyTap());
                    steps.set(stepIndex, newStep);
                    msg = "Step Modified";
                    break;
                case 2: // insert before
                    newStep.setAutomationEnabled(false);
                    // A negative index is clamped to 0, so the step goes first; for example, -1
                    // inserts at 0 and returns 0.
                    stepIndex = stepIndex < 0 ? 0 : stepIndex;
                    steps.add(stepIndex, newStep);
                    msg = "Step Added";
                    break;
                case 3: // add after
                    newStep.setAutomationEnabled(false);
                    // An index past the end appends instead of throwing. The returned index is one
                    // less than the requested one: with 5 steps, an index of 2 inserts at 2 and
                    // returns 1; with 3 steps, an index of 4 appends at 3 and returns 3.
                    if (stepIndex > steps.size())
                        steps.add(newStep);
                    else
                        steps.add(stepIndex, newStep);
                    stepIndex--;
                    msg = "Step Added";
                    break;
                default:
                    break;
            }
            if (msg != null) {
                showToast(msg);
            }
        }catch (Exception e){
            AbbiLog.error(e.getLocalizedMessage());
        }
        return stepIndex;
    }

    /**
     * Does nothing if either argument is null. A "pending" action type is not copied, so the
     * element keeps its own action.
     */
    private void copyStepFields(WalkthroughElement element, PromotionStep oldStep) {
        if(element != null && oldStep != null) {
            if (oldStep.getElement().hasSwipeSettings()) {
                element.setSwipeDirection(oldStep.getElement().getSwipeDirection());
                element.setSwipeSensitivity(oldStep.getElement().getSwipeSensitivity());
            }
            if(!oldStep.getElement().getActionType().equals("pending"))
                element.setAction(oldStep.getElement().getActionType());
            element.setSkippable(oldStep.getElement().isSkippable());
            element.setDismissOnAnyTap(oldStep.getElement().isDismissOnAnyTap());
        }
    }

    private void showToast(String msg) {
        if(msg != null) {
            Toast toast = Toast.makeText(AppInspector.getInstance().getCurrentActivity(), msg, Toast.LENGTH_SHORT);
            // Centers the toast and lifts it by one sixth of the display height; with a display
            // 1920 pixels tall, the y offset is -320.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -(ViewUtils.getDisplaySize().y / 6));
            toast.show();
        }
    }

    /**
     * Only action 1 changes the map; any other code adds nothing, shows no toast and returns
     * false. If no step exists for elementId, the replace path throws inside the try block, the
     * error is logged, and the method returns false.
     */
    private boolean captureStepToMap(WalkthroughElement element, Integer stepPosition, int addBefore, String imageName) {
        boolean added = false;
        try {
            HashMap<Integer, PromotionStep> steps = walkThru.getStepsById();
            PromotionStep oldStep = steps.get(elementId);
            String msg = null;
            if(addBefore == 1)
                copyStepFields(element, oldStep);
            PromotionStep newStep = new PromotionStep(oldStep, element, imageName, addBefore);
            newStep.setStatus(addBefore);
            switch (addBefore) {
                case 1: // replace the existing step
                    if(oldStep.getElement().hasSwipeSettings()){
                        newStep.getElement().setSwipeDirection(oldStep.getElement().getSwipeDirection());
                        newStep.getElement().setSwipeSensitivity(oldStep.getElement().getSwipeSensitivity());
                    }
                    newStep.getElement().setActionType(oldStep.getElement().getActionType());
                    newStep.getElement().setSkippable(oldStep.getElement().isSkippable());
                    newStep.getElement().setDismissOnAnyTap(oldStep.getElement().isDismissOnAnyTap());
                    steps.put(stepPosition, newStep);
                    // A pending step becomes a promotion step, with step type 1 for a tooltip and
                    // 0 otherwise. Only this case returns true and shows "Step captured".
                    if(newStep.getCls() == CampaignTypes.CampaignType.PENDING) {
                        newStep.setCls(CampaignTypes.CampaignType.PROMOTION);
                        newStep.setStepType(newStep.isTooltip() ? 1 : 0);
                        added = true;
                        msg = "Step captured";
                    }else{
                        msg = "Step Modified";
                    }
                    break;
                default:
                    break;
            }
            if (msg != null) {
                showToast(msg);
            }
        }catch (Exception e){
            AbbiLog.error(e.getLocalizedMessage());
        }
        return added;
    }

    private void captureElement(ElementDescription data, View view) {
        try {
            WalkthroughElement element;
            // Web content is described by the web element path and frame id, not by the native
            // view.
            if (view instanceof WebView) {
                ElementInfo desc = data.getWebElemDesc();
                element = new WalkthroughElement((WebView) view, AppInspector.getInstance().getCurrentActivity(), desc, desc.getPath(), desc.getFrameId());
            } else {
                element = new WalkthroughElement(view, AppInspector.getInstance().getCurrentActivity());
            }
            String imageName = ViewUtils.getViewName(view);
            if (walkThru.isSWT()) {
                // A new screenshot of the view's bounds replaces any earlier one for the same
                // element id; if the screenshot fails, the old one is kept.
                byte[] image = ActivityHelper.takeScreenshot(ViewUtils.getViewBounds(view));
                if (image != null) {
                    screenshots.put(String.valueOf(elementId), image);
                }
                boolean captured = captureStepToMap(element, Integer.valueOf(elementId), action, imageName);
                pushScreen(new StepEditController(sdk, walkThru, elementId, captured, screenshots));
            } else {
                // The list path hands the editor the index returned by applyStep, which is already
                // adjusted for an add-after.
                int index = applyStep(element, stepIndex, action, imageName);
                pushScreen(new StepEditController(sdk, walkThru, index, false, screenshots));
            }
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }
    }

    @Override
    public void onStepCaptured(ElementDescription data, View view) {
        // The overlay is drawn over the web element's frame for a WebView, and over the view's
        // bounds otherwise.
        showOverlay(view instanceof WebView ? data.getWebElemDesc().getFrame() : ViewUtils.getViewBounds(view));
        removeViewDelayed(100);
        captureElement(data, view);
    }

    @Override
    public void onCaptureComplete(ArrayList<WalkthroughElement> listToPush, HashMap<String, byte[]> imagesToUpload) {

    }

    @Override
    public void onCaptureFinished() {
        sendMessage(BubbleStateFactory.createTextBubble(false, "Couldn't Capture", false));
        // The handler uses the calling thread's looper. After one second it restores the "Capture
        // step" prompt in place of the failure text.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(BubbleStateFactory.createTextBubble(false, "Capture step", true));
            }
        }, 1000);
    }

    @Override
    public void register() {
        super.register();
        captureManager.start();
        // The capture view is started even when the SDK is not ready; only the bubble listeners
        // and prompt depend on readiness.
        if(isSdkReady()) {
            sdk.getBubble().setBubbleListener(this);
            sdk.getBubble().setPreciseCaptureListener2(this);
            sendMessage(BubbleStateFactory.createTextBubble(false, "Capture step", true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        captureManager.stop();
        captureManager.setListener(null);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        sendMessage(BubbleStateFactory.createNavigate(active));
        // Active stops element capture and inactive starts it, so picking is off while this screen
        // is in the foreground.
        if(active) {
            captureManager.stop();
        }else {
            captureManager.start();
        }
    }

    @Override
    public void onCaptureStarted() {

    }

    @Override
    public void activate() {
        super.activate();
        if(sdk != null) {
            if(ViewUtils.isTabletLayout()){
                // On a tablet layout, the power mode screen is shown and no stored capture is
                // used.
                pushScreen(new PowerModeScreen(sdk));
            }else {
                ViewHighlighter vh = sdk.getBubble().getCardResult();
                if (vh != null) {
                    // Reuses the element already highlighted by the bubble's card, skipping a new
                    // tap.
                    captureElement(vh.getCurrentPath(), vh.getView());
                }
            }
        }
    }

    @Override
    public void onInit() {

    }


    @Override
    public void deactivate() {
        super.deactivate();
        if(sdk != null){
            // When the tour has edited steps, the user returns to the editor; otherwise the
            // ActivityLaunchTask for this element is pushed.
            if(walkThru.getEditedStepCount() > 0){
                pushScreen(new StepEditController(sdk, walkThru, elementId, false, screenshots));
            }else {
                pushScreen(new ActivityLaunchTask(sdk, walkThru, elementId));
            }
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow2() {
        // Sent whenever the bubble is shown, so the prompt switches to the capturing state.
        sendMessage(BubbleStateFactory.createTextBubble(true, "Capturing Element", true));
    }
}
