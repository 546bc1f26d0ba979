/*
 * Runs edit mode for a walkthrough: it plays the tour, listens to player callbacks, and offers
 * menus to recapture, insert, save or discard steps. The constructor prefetches the promotion's
 * content, starts the walkthrough at the given step and registers for walkthrough events. Player
 * callbacks keep the bubble badge, the optional editing panel and a spotlight in sync with the
 * step on screen. Menu choices push capture, save or relaunch screens, and the shared map of
 * cached files is handed to each of them. shownCount counts how often a step became ready and
 * drives the give-up dialog.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class StepEditController extends WalkMeBaseFragment implements WalkthroughPlayer.WalkthroughListener, EditingPanel.EditingListener {

    private Tour step = null;
    /**
     * Number of onStepReady calls; it decides when the can't-find dialog appears and is used as
     * the badge index in deactivate.
     */
    private int shownCount = 0;
    private CampaignManager manager = CampaignManager.getInstance();
    /**
     * Spotlight added for a paused automated step; removeHighlight detaches it and nulls it.
     */
    private SpotlightView highlightView = null;
    /**
     * Panel attached to this screen; only ever an EditingPanel, created for steps whose isSWT() is
     * true. While it is shown the bubble is hidden.
     */
    private BaseBarView tooltip;
    /**
     * Captured files passed on to every capture and save screen; the full constructor replaces
     * this default map with the caller's.
     */
    private HashMap<String, byte[]> cachedFiles = new HashMap<String, byte[]>();

    public StepEditController(SdkSession sdk){
        super(sdk);
    }

    public StepEditController(SdkSession sdk, Tour step, int stepIndex, boolean showMenu, HashMap<String, byte[]> cachedFiles){
        this(sdk);
        this.step = step;
        this.cachedFiles = cachedFiles;

        // The editing panel is built from the current activity only for steps whose isSWT() is
        // true; otherwise tooltip stays null and activation falls back to the edit menu.
        if (step.isSWT() && this.step != null) {
            tooltip = new EditingPanel(AppInspector.getInstance().getCurrentActivity(), this.step, StepEditController.this);
            if (showMenu){
                ((EditingPanel) tooltip).showAtStep(stepIndex, 0);
            }
        }

        // Content is prefetched and the walkthrough registered at stepIndex, after which this
        // object receives player callbacks.
        reportPromotion((WMPromotionObject)step);
        registerStep(step, stepIndex);
    }

    /**
     * Starts the walkthrough at the index and then adds this as a listener; onNodeSelected reuses
     * it to jump to another step.
     */
    private void registerStep(Tour step, int stepIndex) {
        CampaignManager.getInstance().startWalkthrough(step, stepIndex);
        CampaignManager.getInstance().addListener(this);
    }

    /**
     * Builds a one-id set for this promotion and prefetches its promotion and action content,
     * skipped when no promo data is loaded.
     */
    private void reportPromotion(WMPromotionObject promotion) {
        Set<Long> promotionsToReportImp = new HashSet<Long>();
        promotionsToReportImp.add(promotion.getPromotionId());
        if(PromotionManager2.getInstance().getPromoData() != null){
            PromotionManager2.getInstance().getPromoData().prefetchPromotionContent(promotion, promotionsToReportImp);
            PromotionManager2.getInstance().getPromoData().prefetchActionContent(promotion, promotionsToReportImp);
        }
    }

    @Override
    public void register() {
        super.register();
        if (getPromotionManager() != null) {
            sdk.getBubble().setBubbleListener(StepEditController.this);

            final Activity activity = AppInspector.getInstance().getCurrentActivity();
            // Bubble updates are skipped while the promotions list activity is in front.
            if (step != null && !(activity instanceof WMPromotionsActivity)) {
                WMPromotionObject promotion = CampaignManager.getInstance().getCurrentPromotion();
                CaptureState bubbleState = null;
                if (promotion != null && promotion.isWalkthrough()) {
                    bubbleState = new CaptureState((Tour) promotion, false, true, false);
                }
                // With an editing panel the current step is selected in the panel and the badge
                // carries no capture state.
                if (tooltip != null && tooltip instanceof EditingPanel) {
                    int currentStepId = step.getCurrentStep().getStepUuid();
                    ((EditingPanel) tooltip).selectStep(currentStepId);
                    bubbleState = null;
                }
                boolean hidden = (tooltip != null && tooltip.isShown());
                sendMessage(hidden ? BubbleStateFactory.createHidden() : BubbleStateFactory.createWalkthroughBadge(bubbleState));
            }

        }
    }

    /**
     * While the panel is shown, this hides it and returns true so the caller treats the event as
     * handled; otherwise the base class decides.
     */
    @Override
    public boolean isPromotionActive() {
        boolean handled = false;
        if (tooltip != null && tooltip.isShown()) {
            tooltip.hide();
            handled = true;
        } else {
            handled = super.isPromotionActive();
        }
        return handled;
    }

    @Override
    public void unregister() {
        super.unregister();
        removeHighlight();
    }

    /**
     * An editing panel, when present, replaces the bubble: the bubble is hidden and the panel
     * shown. Without one, the edit menu opens instead.
     */
    @Override
    public void activate(){
        super.activate();
        if (tooltip != null) {
            sendMessage(BubbleStateFactory.createHidden());
            tooltip.show();
        } else {
            showEditMenuCurrent();
        }
    }

    /**
     * For a walkthrough in progress, logs the current step and shows a badge whose index is the
     * number of steps shown so far.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        WMPromotionObject promotion = CampaignManager.getInstance().getCurrentPromotion();
        if (promotion != null && promotion.isWalkthrough()) {
            Tour tour = (Tour) promotion;
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "wt_step_info");
                payload.put("promotion_id", promotion.getPromotionId());
                payload.put("promotion_revision_id", promotion.getPromotionRevisionId());
                payload.put("step_type", tour.getCurrentStep().getStepType());
                payload.put("step_idx", tour.getCurrentStepIndex());
                payload.put("origin", "edit");
                PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, payload);
            } catch (Exception ex) {
                AbbiLog.error(ex.getMessage());
            }
            CaptureState bubbleState = new CaptureState((Tour)promotion, true, false, false);
            bubbleState.setIndex(shownCount);
            boolean hidden = (tooltip != null && tooltip.isShown());
            sendMessage(hidden ? BubbleStateFactory.createHidden() : BubbleStateFactory.createWalkthroughBadge(bubbleState));
        }
    }

    /**
     * Builds the step menu. stepIndex is read once, when the menu is built, and defaults to 0 when
     * no promotion is current.
     */
    private void showEditMenu(Context context){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.dialogTheme);
            final int stepIndex = manager.getCurrentPromotion() != null ? ((Tour)manager.getCurrentPromotion()).getCurrentStepIndex() : 0;
            String[] items = new String[] {
                    "Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits",
            };

            // Non-walkthrough steps cannot be recaptured, so the first item is dropped and the
            // remaining four shift down by one.
            if (!manager.getCurrentPromotion().isCurrentStepWT()) {
                items = Arrays.copyOfRange(items, 1, items.length);
            }

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int type) {
                    int stepOffset = stepIndex;
                    // Maps the tapped row back onto the full five-item list. Example: with the
                    // shortened list, tapping "Save all edits" gives type 2, and adding 1 gives
                    // case 3. A missing current promotion is treated like the shortened list.
                    int optionOffset = (manager.getCurrentPromotion() == null || !manager.getCurrentPromotion().isCurrentStepWT()) ? (type + 1) : type;
                    // capture modes: 1 recapture, 2 add before, 3 add after
                    switch (optionOffset) {
                        case 0:
                            AbbiLog.debug("Recapture step");
                            sendPmAction("recapture_step");
                            pushScreen(new StepCapturePresenter(sdk, step, stepIndex, stepOffset, 1, cachedFiles));
                            break;
                        case 1:
                            AbbiLog.debug("Add step before");
                            sendPmAction("add_step_before");
                            pushScreen(new StepCapturePresenter(sdk, step, stepIndex, stepOffset, 2, cachedFiles));
                            break;
                        case 2:
                            AbbiLog.debug("Add step after");
                            // Adding after inserts at the next position, so with stepIndex 3 the
                            // capture screen gets offset 4.
                            stepOffset++;
                            sendPmAction("add_step_after");
                            pushScreen(new StepCapturePresenter(sdk, step, stepIndex, stepOffset, 3, cachedFiles));
                            break;
                        case 3:
                            AbbiLog.debug("Save all edits");
                            saveEdits();
                            closeScreen();
                            break;
                        case 4:
                            AbbiLog.debug("Discard all edits");
                            closeScreen();
                            showUnsavedEditsDialog();
                            break;
                    }
                    // Whatever was chosen, the dialog is dismissed, this screen closed and any
                    // spotlight removed, even after cases that already closed the screen.
                    dialog.dismiss();
                    closeScreen();
                    removeHighlight();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("action", "cancel_pm_menu");
                        payload.put("origin", "edit");
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, payload);
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                    dialogInterface.dismiss();
                }
            });

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog is shown from a main-thread post, with the walkthrough's name and
                    // position as its text.
                    showStyledDialogWithText(builder, "Edit", describeStep((WMPromotionObject) step));
                }
            });
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Logs a power-mode action. Promotion id, type, revision, step index and edit count are added
     * only when a step is set; failures are only logged.
     */
    private void sendPmAction(String action) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", action);
            if (step != null) {
                payload.put("promotion_id", step.getPromotionId());
                payload.put("promotion_type", step.getCls().getDisplayName());
                payload.put("promotion_revision_id", step.getPromotionRevisionId());
                payload.put("step_idx", step.getCurrentStepIndex());
                payload.put("num_of_edits", step.getEditedStepCount());
            }
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, payload);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Returns the name in quotes followed by a 1-based position, e.g. step index 2 of 5 gives
     * "Name" (3/5). A non-walkthrough object yields only the opening quote.
     */
    private String describeStep(WMPromotionObject object){
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        try {
            if (object.isWalkthrough()) {
                Tour tour = (Tour)object;
                sb.append(object.getName()).append("\"");
                sb.append(" (" + (tour.getCurrentStepIndex() + 1) + "/" + tour.getStepCount() + ") ");
            }
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }
        return sb.toString();
    }

    private void removeHighlight() {
        if (highlightView != null) {
            ViewUtils.removeView(highlightView);
            highlightView = null;
        }
    }

    /**
     * Logs the save and pushes the save screen with the tour's name, id, the tour itself and the
     * cached files; a failure to build that screen is only logged.
     */
    private void saveEdits(){
        sendPmAction("save_edits");
        try {
            pushScreen(new SaveCapturePresenter(sdk, step.getName(), step.getPromotionId(),step, cachedFiles));
        } catch (Exception e) {
            AbbiLog.error("Failed to save edits: %s", e.getMessage());
        }
    }

    private void showEditMenuCurrent(){
        showEditMenu(AppInspector.getInstance().getCurrentActivity());
    }

    private void showPendingCaptureDialog(){
        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.dialogTheme);
        builder.setTitle("This Step is Pending Capture");

        // The local step below is the current PromotionStep, so the tour field has to be referred
        // to as StepEditController.this.step in the click handler.
        final int stepIndex = ((Tour)manager.getCurrentPromotion()).getCurrentStepIndex();
        PromotionStep step = ((Tour)manager.getCurrentPromotion()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Capture an element for the step with text <<" + step.getDisplayText() + ">>");
        }

        builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Recaptures the pending step in place: the same index is used for both position
                // and offset, with capture mode 1.
                pushScreen(new StepCapturePresenter(sdk, StepEditController.this.step, stepIndex, stepIndex, 1, cachedFiles));
                StepEditController.this.closeScreen();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        showStyledDialog(builder);
    }

    private void showCantFindStepDialog(){
        final Context context = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.dialogTheme);
        final int stepIndex = ((Tour)manager.getCurrentPromotion()).getCurrentStepIndex();
        // The title shows the 1-based step number, e.g. index 4 gives "Can't Find Step - 5".
        builder.setTitle("Can't Find Step - " + (stepIndex + 1));
        PromotionStep step = ((Tour)manager.getCurrentPromotion()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Screen: " + step.getFilterView() + "\nText: " + step.getElement().getText());
        }
        builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reopens the full edit menu in the activity that showed this dialog.
                showEditMenu(context);
            }
        });

        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        showStyledDialog(builder);
    }

    private void showUnsavedEditsDialog(){
        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.dialogTheme);
        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");
        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int type) {
                saveEdits();
                dialog.dismiss();
            }
        });


        // Discarding logs the action and relaunches the walkthrough through ActivityLaunchTask,
        // dropping the unsaved edits.
        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                sendPmAction("discard_edits");
                pushScreen(new ActivityLaunchTask(sdk, step));
                dialog.dismiss();
            }
        });
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    @Override
    public void onStepAdvanced(Tour tour) {

    }

    /**
     * Keeps the badge in sync with the newly shown step, using the same panel rule as register.
     */
    @Override
    public void onStepShown(Tour tour) {
        CaptureState bubbleState = new CaptureState(tour, false, true, false);
        if (tooltip != null && tooltip instanceof EditingPanel) {
            int currentStepId = tour.getCurrentStep().getStepUuid();
            ((EditingPanel) tooltip).selectStep(currentStepId);
            bubbleState = null;
        }
        boolean hidden = (tooltip != null && tooltip.isShown());
        sendMessage(hidden ? BubbleStateFactory.createHidden() : BubbleStateFactory.createWalkthroughBadge(bubbleState));
    }

    @Override
    public void onStepReady(Tour tour, PromotionStep step) {
        shownCount++;
        if (isSdkReady()) {
            if (step.isSlideStep() || step.isBannerStep()) {
                sendMessage(BubbleStateFactory.createToggle(true));
            } else {
                // step type 6: step still waits for an element capture
                if (step.getStepType() == 6) {
                    // The pending-capture dialog is delayed 500 ms and posted to the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingCaptureDialog();
                        }
                    }, 500);
                }

                if (shownCount < 20) {
                    if (tooltip == null || !tooltip.isShown()) {
                        sendMessage(BubbleStateFactory.createToggle(true));
                    }
                } else if (shownCount == 20) {
                    if (tooltip == null || !tooltip.isShown()) {
                        sendMessage(BubbleStateFactory.createToggle(false));
                    }
                    showCantFindStepDialog();
                }
            }
        }
    }

    @Override
    public void onStepTransition(Tour tour, PromotionStep oldStep, PromotionStep newStep, ElementResult element) {

        // Leaving a step turns the bubble toggle off unless the panel covers it.
        if (tooltip == null || !tooltip.isShown()) {
            sendMessage(BubbleStateFactory.createToggle(false));
        }

        try {
            // if step has automation, check if the tour paused
            if (newStep.isAutomationEnabled() && newStep.isAutomationPaused()) {
                final Activity activity = AppInspector.getInstance().getCurrentActivity();
                final Rect rect = new Rect();

                // get the element's rectangle either from its stored bounds or from its view
                if (element.hasStoredBounds()) {
                    // Stored bounds are used when present; otherwise the rectangle comes from the
                    // view's visible area on screen.
                    element.getElement().getDescriptor().getElementInfo().getBounds().round(rect);
                } else {
                    element.getView().getGlobalVisibleRect(rect);
                }

                final boolean isTablet = ViewUtils.isTablet();
                // Tablets attach the highlight to the content root; other devices attach it to the
                // activity root.
                final ViewGroup parentLayout = isTablet ? (ViewGroup) ViewUtils.getContentRoot() : (ViewGroup) ViewUtils.getActivityRoot(activity);

                if (isTablet) {
                    // on tablets the highlight is sized to the topmost view and the rectangle made relative to it
                    View rootView = ViewUtils.getTopmostView(element.getView());
                    int[] rootLocation = new int[2];
                    rootView.getLocationInWindow(rootLocation);
                    // Shifts the rectangle by the topmost view's window origin, so it is relative
                    // to that view. Example: a view at (500,300) with the root at (100,50) becomes
                    // (400,250).
                    rect.left -= rootLocation[0];
                    rect.right -= rootLocation[0];
                    rect.top -= rootLocation[1];
                    rect.bottom -= rootLocation[1];
                    highlightView = new SpotlightView(activity, rect, rootView.getWidth(), rootView.getHeight(), null, true);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rootView.getWidth(), rootView.getHeight());
                    highlightView.setLayoutParams(layoutParams);
                } else {
                    highlightView = new SpotlightView(activity, rect, parentLayout.getWidth(), parentLayout.getHeight(), null, true);
                }

                // add highlightView to parent layout
                parentLayout.addView(highlightView);

                // track touches outside the highlightView rectangle
                highlightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean eventHandled = true;

                        // get the touch coordinates in relation to the screen
                        boolean insideRect = rect.contains((int)event.getRawX(), (int)event.getRawY());

                        // if on tablet - check if it's inside the relative rectangle
                        if (isTablet) {
                            // On tablets the rectangle was made relative, so the touch's
                            // view-local position is tested as well.
                            insideRect = insideRect || rect.contains((int)event.getX(), (int)event.getY());
                        }

                        // check if the touch event is within the view's rectangle
                        if (insideRect) {
                            // remove the highlight view and don't capture the event
                            removeHighlight();

                            // resume the paused tour and let the event pass through
                            CampaignManager.getInstance().resumeWalkthrough();

                            // Returning false lets the tap reach the element beneath; touches
                            // outside the rectangle are consumed so the rest of the screen stays
                            // blocked.
                            eventHandled = false;
                        }

                        return eventHandled;
                    }
                });
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }

    }

    @Override
    public void onWalkthroughClosed(Tour tour) {

    }

    @Override
    public void onStepText(Tour tour, String text) {
        // Runs only while the tour has no edited steps: non-empty text is handled as a
        // call-to-action URL, and empty text runs the promotion's post actions instead.
        try {
            if (tour.getEditedStepCount() == 0) {
                if (!TextUtils.isEmpty(text)) {
                    CampaignManager.getInstance().handleCtaUrl(text, tour);
                } else {
                    CampaignManager.getInstance().runPostActions(manager.getCurrentPromotion());
                }
            }
        } catch (Exception ex) {
            AbbiLog.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Closes this screen, removes any spotlight and asks whether to save or discard.
     */
    @Override
    public void onDiscardEdits() {
        closeScreen();
        showUnsavedEditsDialog();
        removeHighlight();
    }

    @Override
    public void onSaveAllEdits() {
        saveEdits();
        closeScreen();
        removeHighlight();
    }

    /**
     * Closes this screen and opens a recapture (mode 1) of the step at the given position.
     */
    @Override
    public void onNodeDismissed(Integer position) {
        closeScreen();
        removeHighlight();
        pushScreen(new StepCapturePresenter(sdk, step, position, position, 1, cachedFiles));
    }

    @Override
    public void onDismissed() {
        sendMessage(BubbleStateFactory.createWalkthroughBadge(null));
    }

    /**
     * Restarts the walkthrough at the selected position and highlights that position in the panel.
     */
    @Override
    public void onNodeSelected(Integer position) {
        closeScreen();
        removeHighlight();
        registerStep(step, position);
        if (tooltip != null && tooltip instanceof EditingPanel) {
            ((EditingPanel) tooltip).selectStep(position);
        }
    }

    @Override
    public void onBusEvent(String key, Bundle state) {
        super.onBusEvent(key, state);
        switch (key) {
            // After a configuration change the panel is rebuilt for the current activity (SWT
            // tours only) and reselected on the current step.
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try {
                    if (step != null && step.getCls() == CampaignTypes.CampaignType.SWT) {
                        tooltip = new EditingPanel(AppInspector.getInstance().getCurrentActivity(), step, StepEditController.this);
                        int currentStepId = step.getCurrentStep().getStepUuid();
                        ((EditingPanel) tooltip).selectStep(currentStepId);
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
                break;
            case "walkme.sdk.IS_APP_FOREGROUND":
                // A missing flag defaults to true, so only an explicit background signal hides the
                // panel.
                if (!state.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
                    if (tooltip != null && tooltip.isShown()) {
                        tooltip.hide();
                    }
                }
                break;
        }
    }
}
