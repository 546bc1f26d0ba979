/*
 * Runs the power-mode preview of one campaign. It fetches the campaign again from the server,
 * starts it through the campaign manager, and shows either a floating bubble or, for SWT campaigns
 * outside tablet mode, a preview bar. Dialogs built on the current activity let the user refresh,
 * jump to a step, change language, edit or recapture steps, preview another campaign or stop, and
 * each choice sends a "pm_action" event. Walkthrough callbacks track step-finding attempts and
 * paused automated steps, and bus events bring the choice made in the promotions list, including
 * simulate mode, which stores ids and restarts the app.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Shared state between callbacks: promotion, stepIndex, autoStepsPause, the language selection and
 * barView are written by dialogs and bus events and read by refreshCampaign and showPromotion, so
 * the order in which those are set matters. Whether barView is shown decides, in many places, if a
 * bubble state or the hidden state is sent.
 */
public class ActivityLaunchTask extends WalkMeBaseFragment implements WalkthroughPlayer.WalkthroughListener, EventBus2.EventBusListener, PreviewBarView.PreviewListener {
    /**
     * The campaign being previewed. It is replaced by the server copy with the same id after each
     * refresh and is read by most dialogs, several of which cast it to Tour.
     */
    private WMPromotionObject promotion = null;
    private CampaignManager campaignManager = CampaignManager.getInstance();
    /**
     * Labels of the preview menu as last built. The click handler matches on label text rather
     * than position, because the list has three to six entries depending on edit rights and
     * multi-language support.
     */
    private String[] menuItems;
    /**
     * Overlay drawn while an automated step is paused. It is removed by a touch inside the target
     * bounds, by refreshCampaign and by unregister.
     */
    private SpotlightView spotlight = null;
    /**
     * Display name to language code, from the last languages fetch. The language dialog looks up
     * the code by the clicked name.
     */
    private HashMap<String, String> languageMap;
    /**
     * Language code passed to the translations request before a refresh. It is seeded from config
     * in register and replaced when the user picks a language.
     */
    private String selectedLanguageCode;
    /**
     * Name of the selected language, used to highlight the current entry in the language dialog.
     */
    private String selectedLanguageName;
    /**
     * Preview bar, built only for SWT campaigns. While it is shown, the bubble gets the hidden
     * state instead of a promotion state.
     */
    private BaseBarView barView;
    /**
     * Zero-based step to start from on the next showPromotion, or null for the default start. It
     * is set by "Go to Step" and by node selection, and cleared by onRefreshCampaign when the
     * manager holds a different campaign.
     */
    private Integer stepIndex = null;
    /**
     * Whether automated steps start paused. It is chosen in the AutoSteps dialog and copied onto
     * every automation-enabled step in showPromotion.
     */
    private boolean autoStepsPause = false;
    /**
     * Count of onStepReady calls since the last step transition or showPromotion. The call that
     * brings it to 20 shows the can't-find-step dialog, and deactivate passes the count to the
     * bubble.
     */
    private int stepAttempts;

    /**
     * Creates an instance with no promotion. openCampaignList pushes one of these while the list
     * activity is in front, and register and activate both skip their work while that activity is
     * current.
     */
    public ActivityLaunchTask(SdkSession sdkSession) {
        super(sdkSession);
    }

    /**
     * Entry point for previewing a tour: keep it, show the start bubble, then fetch it again from
     * the server. Passing true to refreshCampaign lets the AutoSteps dialog appear first if the
     * campaign has automated steps.
     */
    public ActivityLaunchTask(SdkSession sdkSession, Tour tour) {
        super(sdkSession);
        this.promotion = tour;

        this.sendMessage(BubbleStateFactory.createStart());
        refreshCampaign(true);
    }

    /**
     * Starts a tour directly in the given state without fetching it. The bar is created before
     * anything else so that later bubble messages can see it is there.
     */
    public ActivityLaunchTask(SdkSession sdkSession, Tour tour, int state) {
        this(sdkSession);

        this.promotion = tour;

        if (tour.isSWT() && promotion != null) {
            barView = new PreviewBarView(AppInspector.getInstance().getCurrentActivity(), tour, this);
        }

        // Prefetches this tour's content and action content before the manager starts it.
        notifyPromotionChanged(tour);
        startWalkthrough(tour, state);
    }

    /**
     * Second half of simulate mode, shown after the bus handler has stored the chosen promotion
     * and goal ids. Both options log and then restart the app through resetAppForSimulate. Cancel
     * instead deletes the stored ids and goal names and returns to the power-mode screen.
     */
    private void showSimulateDialog() {
        try {
            Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.DIALOG_THEME);
            builder.setItems(new String[]{"Simulate as new user", "Simulate my past activity"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {

                        case 0:
                            try {
                                JSONObject data = new JSONObject();
                                data.put("action", "simulate_as_new_user");
                                PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                            } catch (Exception e) {
                                AbbiLog.error(e.getMessage());
                            }

                            AbbiLog.debug("Simulate as new user");
                            // A new random id prefixed with "simulate_" is stored as the simulate
                            // device id before the restart. The "past activity" option stores no
                            // new id.
                            String simulateDeviceId = "simulate_" + UUID.randomUUID().toString();
                            Storage.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", simulateDeviceId);

                            // The restart waits 150 ms, so it runs after dialog.dismiss below. The
                            // current activity is read again when the runnable fires, not captured
                            // now.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetAppForSimulate(AppInspector.getInstance().getCurrentActivity());
                                }
                            }, 150);
                            break;

                        case 1:
                            try {
                                JSONObject data = new JSONObject();
                                data.put("action", "simulate_past_activity");
                                PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                            } catch (Exception e) {
                                AbbiLog.error(e.getMessage());
                            }

                            AbbiLog.debug("Simulate my past activity");
                            // Past-activity simulation restarts at once, keeping whatever device
                            // id is already stored.
                            resetAppForSimulate(AppInspector.getInstance().getCurrentActivity());
                            break;
                    }
                    dialog.dismiss();
                }
            });


            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "cancel_simulate");
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }

                    // Clears both stored id lists and the goal names so that no simulate data is
                    // left when simulate mode is abandoned.
                    Storage.getInstance().removeStringValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    Storage.getInstance().removeStringValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    Storage.getInstance().clearGoalNames();
                    dialog.dismiss();
                    pushScreen(new PowerModeScreen(sdk));
                }
            });

            // The notice tells the user that simulate mode lasts until it is stopped from the
            // menu.
            showStyledDialogWithText(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * @return true if the current walkthrough can be edited (it is not connected, and preview is not locked while it is active)
     */
    private boolean canEditWalkthrough() {
        boolean bResult = false;
        // Any exception, such as a failed cast, leaves the result false, so editing is offered
        // only when the check completes.
        try {
            WMPromotionObject promotion = campaignManager.getCurrentPromotion();

            if (promotion != null && promotion.isWalkthrough()) {
                // Example: a connected walkthrough is never editable. An unconnected one is
                // editable when preview is not locked, or when preview is locked but the
                // walkthrough is inactive.
                bResult = !((Tour) promotion).getPromotionEventsData().isConnected() &&
                        (!AppInspector.getInstance().getConfig().isPreviewLocked() || !isWalkthroughActive());
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.getLocalizedMessage());
        }

        return bResult;
    }


    /**
     * Shows the dialog that fits the walkthrough's state before editing it.
     */
    private void openWalkthroughEditor() {
        final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

        if (sdk != null) {
            // The order of checks matters. A published (active) walkthrough gets the published
            // warning first. Otherwise, the caution dialog appears until it has been acknowledged
            // once in settings. Each of these dialogs continues to showEditOptions when confirmed.
            // Without an sdk, the options open directly.
            if (isWalkthroughActive()) {
                showPublishedWarning((Context) currentActivity);

            } else if (!sdk.getSettings().isEditAcknowledged()) {
                showEditCautionDialog(currentActivity);

            } else {
                showEditOptions(currentActivity);
            }
        } else {
            showEditOptions(currentActivity);
        }
    }

    /**
     * Shown by onStepReady on the attempt that brings the count to 20. It casts the manager's
     * current promotion to Tour, so it relies on a walkthrough being current.
     */
    private void showCantFindStepDialog() {
        final Activity context = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
        // The title shows the step as one-based: a current index of 2 gives "Can't Find Step - 3".
        builder.setTitle("Can't Find Step - " + (((Tour) campaignManager.getCurrentPromotion()).getCurrentStepIndex() + 1));

        PromotionStep step = ((Tour) campaignManager.getCurrentPromotion()).getCurrentStep();
        if (step != null) {
            // The message shows the screen filter and the element text that the step expects, to
            // help locate it.
            builder.setMessage("Screen: " + step.getFilterView() + "\nText: " + step.getElement().getText());
        }

        //log event
        try {
            JSONObject data = new JSONObject();
            data.put("action", "step_cant_be_found");

            // Promotion fields are logged only when a campaign is set; the action itself is always
            // sent.
            if (promotion != null) {
                data.put("promotion_id", promotion.getPromotionId());
                data.put("promotion_type", promotion.getCls().getTypeName());
                data.put("promotion_revision_id", promotion.getPromotionRevisionId());
                data.put("wt_edit_available", canEditWalkthrough());
            }

            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        // The edit button appears only when canEditWalkthrough allows it. Its handler repeats the
        // same published, caution and options branching as openWalkthroughEditor, using this
        // dialog's activity.
        if (canEditWalkthrough()) {
            builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "edit_wt");

                        if (promotion != null && promotion.isWalkthrough()) {
                            Tour tour = (Tour) promotion;

                            data.put("promotion_id", tour.getPromotionId());
                            data.put("promotion_revision_id", tour.getPromotionRevisionId());
                            data.put("step_idx", tour.getCurrentStepIndex());
                            data.put("origin", "cant_find_step_dialog");
                        }

                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }

                    if (sdk != null) {
                        if (isWalkthroughActive()) {
                            showPublishedWarning((Context) context);

                        } else if (!sdk.getSettings().isEditAcknowledged()) {
                            showEditCautionDialog(context);
                        } else {
                            showEditOptions(context);
                        }
                    } else {
                        showEditOptions(context);
                    }
                }
            });
        }

        // An empty handler is enough, because an AlertDialog button closes the dialog on its own.
        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        showStyledDialog(builder);
    }

    /**
     * Shown 500 ms after onStepReady reports a step of type 6. Capture is offered only when the
     * walkthrough is editable.
     */
    private void showPendingCaptureDialog() {
        final Activity context = AppInspector.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
        builder.setTitle("This Step is Pending Capture");

        PromotionStep step = ((Tour) campaignManager.getCurrentPromotion()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Capture an element for the step with text <<" + step.getDisplayText() + ">>");
        }

        if (canEditWalkthrough()) {
            // The index is read once when the dialog is built, so Capture targets the step that
            // was current when the dialog opened.
            final Integer stepNumber = ((Tour) campaignManager.getCurrentPromotion()).getCurrentStepIndex();
            builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Uses mode 1, the same code showEditOptions uses for recapture, with the step
                    // index as both the source and the target position.
                    pushScreen(new StepCapturePresenter(sdk, (Tour) promotion, stepNumber, stepNumber, 1, null));
                    dismissDialog();
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        showStyledDialog(builder);
    }

    /**
     * Fetches all campaigns (a null id) and the labels at the same time. On success, the campaigns
     * are stored, the list screen opens in state 1, and an instance with no promotion takes over.
     * Failures show an error. Does nothing without an sdk.
     */
    private void openCampaignList() {
        if (sdk != null) {
            PromotionService promotionService = new PromotionService();
            promotionService.fetchPromotions(null, sdk.getSettings().getAppId(), sdk.getSettings().getAuthToken(), new PromotionService.CampaignsCallback() {
                @Override
                public void onFailure() {
                    // Work from the fetch callback is posted to the main looper, so the dialog and
                    // the activity start run on the main thread.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("Failed to get campaigns");
                        }
                    });
                }

                @Override
                public void onSuccess(ArrayList<WMPromotionObject> promotions) {
                    AppDataStore.getInstance().setPromotions(promotions);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Context context = AppInspector.getInstance().getCurrentActivity();

                            Intent intent = new Intent(context, WMPromotionsActivity.class);
                            // State 1 is the value the bus handler treats as preview when a
                            // campaign is chosen.
                            intent.putExtra("activity_state", 1);
                            context.startActivity(intent);

                            pushScreen(new ActivityLaunchTask(sdk));
                        }
                    });
                }
            });

            // Labels only fill the data store. A failed label fetch is ignored and does not block
            // the campaign list.
            promotionService.fetchLabels(sdk.getSettings().getAppId(), sdk.getSettings().getAuthToken(), new PromotionService.LabelsCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess(ArrayList<CapturedItem> labels) {
                    AppDataStore.getInstance().setPaths(labels);
                }
            });
        }
    }

    /**
     * Builds the name plus, for walkthroughs, the one-based step and step count. Example: index 2
     * of 7 steps gives "Name" (3/7) with a trailing space. An exception, such as from a null
     * promotion, is logged and returns the text built so far, at least the opening quote.
     */
    private String describePromotion(WMPromotionObject promotion) {
        StringBuilder description = new StringBuilder();
        description.append("\"");

        try {
            description.append(promotion.getName()).append("\"");
            if (promotion.isWalkthrough()) {
                Tour tour = (Tour) promotion;
                description.append(" (").append(tour.getCurrentStepIndex() + 1).append("/").append(tour.getStepCount()).append(") ");
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return description.toString();
    }

    private void startWalkthrough(Tour tour, int tourState) {
        CampaignManager.getInstance().startWalkthrough(tour, tourState);
    }

    /**
     * Starts the given campaign and sets up the bubble or bar for it. Callers pass the promotion
     * field itself, so this.promotion and the argument are the same object. Resetting stepAttempts
     * here gives the new run its own 20-attempt budget.
     */
    private void showPromotion(WMPromotionObject promotion, boolean refreshed) {
        if (this.promotion.getCls() == CampaignTypes.CampaignType.SWT) {
            try {
                // The SWT bar is rebuilt on each show. When a step was chosen, its node is
                // selected in the bar.
                barView = new PreviewBarView(AppInspector.getInstance().getCurrentActivity(), promotion, this);
                if (stepIndex != null) {
                    ((PreviewBarView) barView).selectPromotionNode(stepIndex);
                }
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }

        stepAttempts = 0;
        notifyPromotionChanged(promotion);

        if (promotion instanceof Tour) {
            // The pause flag is applied to every step that has automation before the manager
            // starts the tour. Steps without automation keep their own setting.
            for (PromotionStep step : ((Tour) this.promotion).getSteps()) {
                if (step.isAutomationEnabled()) {
                    step.setAutomationPaused(autoStepsPause);
                }
            }
        }

        // An SWT tour, or any tour with a chosen step, starts at stepIndex. Other campaigns are
        // presented with their own trigger type. The manager's return value is held as a
        // session-limit flag.
        boolean isSessionLimitExceeded;
        if ((promotion instanceof Tour) && promotion.isSWT()) {
            isSessionLimitExceeded = campaignManager.startWalkthrough((Tour) promotion, stepIndex);
        } else if ((promotion instanceof Tour) && stepIndex != null) {
            isSessionLimitExceeded = campaignManager.startWalkthrough((Tour) promotion, stepIndex);
        } else {
            isSessionLimitExceeded = campaignManager.presentCampaign(promotion, promotion.getPromotionEventsData().getTriggerType());
        }

        CaptureState captureState = null;
        if (promotion.isWalkthrough()) {
            final Tour tour = (Tour) promotion;
            // When the manager reports no session limit, the walkthrough is started once more:
            // from its initial step id for SWT tours, and from index 0 otherwise.
            if (!isSessionLimitExceeded) {
                if (tour.isSWT()) {
                    campaignManager.startWalkthrough(tour, tour.getInitialStepId());
                } else {
                    campaignManager.startWalkthrough(tour, 0);
                }
            }

            // The capture state carries the refreshed flag and whether this is a non-SWT
            // walkthrough. Registering as a listener routes the manager's step callbacks to this
            // instance.
            captureState = new CaptureState(tour, false, isNonSwtWalkthrough(tour), refreshed);
            CampaignManager.getInstance().addListener(this);
        }

        // A shown bar takes the place of the bubble, so the bubble is hidden instead of showing
        // the promotion state.
        if (barView == null || !barView.isShown()) {
            sendMessage(BubbleStateFactory.createPromotion(captureState));
        } else {
            sendMessage(BubbleStateFactory.createHidden());
        }
    }


    /**
     * "Got it" stores the acknowledgement in settings, so later edits skip this dialog, and then
     * opens the edit options. Showing the dialog is posted to the main looper.
     */
    private void showEditCautionDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
        builder.setTitle("Edit with Caution!");
        builder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    sdk.getSettings().setEditAcknowledged(true);
                    dialog.dismiss();
                    showEditOptions(context);

                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * Tints the picker's selection divider with the theme's primary color by writing the
     * platform's private mSelectionDivider field through reflection. The same assignment repeats
     * once per child, so a picker with no children keeps its default divider. A failed lookup is
     * logged and leaves the default look.
     */
    private void styleNumberPicker(NumberPicker spNr) {
        final int childCount = spNr.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                Field dividerField = spNr.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                dividerField.set(spNr, new ColorDrawable(Color.parseColor(ThemeColors.PRIMARY_COLOR)));
                spNr.invalidate();
            } catch (Exception e) {
                AbbiLog.error("Error while trying to access mSelectionDivider via Reflection. error: %s", e.getMessage());
            }
        }
    }

    /**
     * Stores the comma-joined promotion ids built in onBusEvent, e.g. "12,34,".
     */
    private void saveSimulatePromotions(String promotions) {
        Storage.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
    }

    /**
     * Closes any open dialog and opens capture in recapture mode (1) for the given step of the
     * previewed tour.
     */
    private void recaptureStep(int stepNumber) {
        dismissDialog();
        pushScreen(new StepCapturePresenter(sdk, (Tour) promotion, stepNumber, stepNumber, 1, null));
    }

    /**
     * Prefetches content for this single promotion id. This is skipped while the promotion data is
     * not loaded.
     */
    private void notifyPromotionChanged(WMPromotionObject promotion) {
        Set<Long> keys = new HashSet<>();
        keys.add(promotion.getPromotionId());

        if (PromotionManager2.getInstance().getPromoData() != null) {
            PromotionManager2.getInstance().getPromoData().prefetchPromotionContent(promotion, keys);
            PromotionManager2.getInstance().getPromoData().prefetchActionContent(promotion, keys);
        }
    }

    /**
     * Notification channels exist only from API 26 (O), so older platforms skip this. The id must
     * match the one used by the notification builder in resetAppForSimulate.
     */
    private void createSimulateChannel(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "WMSimulate";
            String description = "walkMe start simulate mode";
            String CHANNEL_ID = "WalkMeSDK";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Warns that edits to an active walkthrough go live as soon as they are saved. OK continues to
     * the edit options, and Cancel only closes the dialog.
     */
    private void showPublishedWarning(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
        builder.setTitle("This Walk-Thru is published.");
        builder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    showEditOptions(context);
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * Stores the comma-joined goal ids built in onBusEvent.
     */
    private void saveSimulateGoals(String goals) {
        Storage.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", goals);
    }

    /**
     * An SWT campaign goes straight to recapturing its current step. Other walkthroughs get a
     * dialog offering recapture, add before and add after. Recapture is dropped when the current
     * step is not a WT step, which shifts every position down by one. Nothing happens when the
     * manager has no current promotion.
     */
    private void showEditOptions(Context context) {
        if (campaignManager.getCurrentPromotion() != null) {
            // Captured as final so that the click handler uses the step that was current when the
            // dialog was built.
            final int index = ((Tour) campaignManager.getCurrentPromotion()).getCurrentStepIndex();

            if (campaignManager.getCurrentPromotion().isSWT()) {
                recaptureStep(index);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
                String[] items = new String[]{"Recapture step", "Add step before", "Add step after"};
                if (!campaignManager.getCurrentPromotion().isCurrentStepWT()) {
                    items = Arrays.copyOfRange(items, 1, items.length);
                }

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        try {
                            int stepNumber = position;
                            // Restores the index of the full three-item list. Example: without
                            // recapture, tapping position 0 ("Add step before") becomes 1.
                            if (!campaignManager.getCurrentPromotion().isCurrentStepWT()) {
                                stepNumber += 1;
                            }

                            // Target position for the new or recaptured step. It equals the
                            // current step except for "add after", which moves it one place later.
                            int traveler = index;

                            // Maps the chosen item to the capture action: 1 recapture, 2 add before, 3 add after
                            switch (stepNumber) {
                                case 0:
                                    AbbiLog.debug("Recapture step");
                                    stepNumber = 1;
                                    break;

                                case 1:
                                    AbbiLog.debug("Add step before");
                                    stepNumber = 2;
                                    break;

                                case 2:
                                    AbbiLog.debug("Add step after");
                                    stepNumber = 3;
                                    traveler++;
                                    break;

                                default:
                                    stepNumber = 0;
                                    break;
                            }

                            dialog.dismiss();
                            if (campaignManager.getCurrentPromotion().isSWT()) {
                                pushScreen(new StepCapturePresenter(sdk, (Tour) promotion, index, index, 1, null));
                            } else {
                                // Passes the current index, the target position and the mode.
                                // Example: "Add step after" on index 4 gives target 5 with mode 3.
                                pushScreen(new StepCapturePresenter(sdk, (Tour) promotion, index, traveler, stepNumber, null));
                            }
                            dismissDialog();
                        } catch (Exception e) {
                            AbbiLog.error(e.getMessage());
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Showing the dialog is posted to the main looper, with the campaign's description
                // as the text.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showStyledDialogWithText(builder, "Edit", describePromotion(promotion));
                    }
                });
            }
        }
    }

    /**
     * A single-button error dialog on the current activity, with the message as its title.
     */
    private void showErrorDialog(String message) {
        final Activity context = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
        builder.setTitle(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        showStyledDialog(builder);
    }

    /**
     * Logs the action, closes dialogs and the spotlight, shows a loader and fetches only this
     * promotion's id. It needs promotion to be set, because the request is built from its id.
     * Callers pass true from the constructor and the refresh paths. "Go to Step" and the language
     * change pass false, so the AutoSteps prompt is skipped.
     */
    private void refreshCampaign(final boolean showAutoStepsDialog) {
        if (sdk != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("action", "refresh_campaign");

                if (promotion != null) {
                    data.put("promotion_id", promotion.getPromotionId());
                    data.put("promotion_type", promotion.getCls().getTypeName());
                    data.put("promotion_revision_id", promotion.getPromotionRevisionId());
                }
                PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }

            dismissDialog();
            removeSpotlight();

            PromotionService promotionService = new PromotionService();
            addLoaderFragment();
            promotionService.fetchPromotions(String.valueOf(promotion.getPromotionId()), sdk.getSettings().getAppId(), sdk.getSettings().getAuthToken(), new PromotionService.CampaignsCallback() {
                @Override
                public void onFailure() {
                    removeLoaderFragment();
                    showErrorDialog("Failed to get campaigns list");
                }

                @Override
                public void onSuccess(ArrayList<WMPromotionObject> promotions) {
                    removeLoaderFragment();
                    // The server copy with the same id replaces the field and the stored entry. If
                    // none matches, the previous object is kept and shown.
                    for (WMPromotionObject promotionObject : promotions) {
                        if (promotionObject.getPromotionId() == promotion.getPromotionId()) {
                            AppDataStore.getInstance().updatePromotion(promotionObject);
                            promotion = promotionObject;
                            break;
                        }
                    }

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Campaigns with automated steps ask for the pause mode first when
                            // allowed. Otherwise the campaign is shown at once, marked as
                            // refreshed.
                            if (promotion.isCampaignHasAutoSteps() && showAutoStepsDialog) {
                                showAutoStepsDialog(true);
                            } else {
                                showPromotion(promotion, true);
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Sets autoStepsPause from the chosen row and then shows the campaign. showBackDialog also
     * becomes showPromotion's refreshed flag. It is false for a first preview from the list, and
     * in that case no Cancel button is offered.
     */
    private void showAutoStepsDialog(final boolean showBackDialog) {
        try {
            final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.DIALOG_THEME);
            builder.setItems(new String[]{"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            autoStepsPause = false;
                            break;

                        case 1:
                            autoStepsPause = true;
                            break;
                    }

                    try {
                        JSONObject data = new JSONObject();
                        // The logged action records the mode chosen, along with the promotion id.
                        data.put("action", autoStepsPause ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                        data.put("promotion_id", promotion.getPromotionId());
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }

                    dialog.dismiss();
                    showPromotion(promotion, showBackDialog);
                }
            });

            if (showBackDialog) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            }
            showStyledDialogWithText(builder, "Choose AutoSteps preview mode", "");

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * True only when the tour exists, is not SWT, and the previewed campaign is not SWT either.
     * Example: a regular tour started while an SWT campaign is previewed gives false.
     */
    private boolean isNonSwtWalkthrough(Tour tour) {
        return tour != null && tour.getCls() != CampaignTypes.CampaignType.SWT && (!(promotion != null && promotion.getCls() == CampaignTypes.CampaignType.SWT));
    }

    /**
     * Detaches the overlay and clears the field, so repeated calls are harmless.
     */
    private void removeSpotlight() {
        if (spotlight != null) {
            ViewUtils.detachView(spotlight);
            spotlight = null;
        }
    }

    /**
     * Checks the manager's current promotion, not the field. Exceptions are logged and yield
     * false.
     */
    private boolean isWalkthroughActive() {
        boolean bResult = false;
        try {
            WMPromotionObject promotion = campaignManager.getCurrentPromotion();
            if (promotion != null && promotion.isWalkthrough() && promotion.isActive()) {
                bResult = true;
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.getLocalizedMessage());
        }

        return bResult;
    }

    /**
     * Logs the opening, then builds one of four label sets: editable with multi-language (six
     * items), editable (five), read-only with multi-language (four), and read-only (three).
     * Read-only menus drop both "Edit Walk-Thru" and "Go to Step".
     */
    private void showPreviewMenu() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "open_preview_menu");

            if (promotion != null) {
                data.put("promotion_type", promotion.getCls().getTypeName());
                if (promotion.isWalkthrough()) {
                    data.put("wt_edit_available", canEditWalkthrough());
                }
            }
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        try {
            final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.DIALOG_THEME);

            if (AppInspector.getInstance().getConfig().isMultiLanguageEnabled()) {
                // With a chosen step, the refresh label names it one-based: stepIndex 4 gives
                // "Refresh Campaign (step 5)". This is why the switch matches it by prefix in its
                // default branch.
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + ((stepIndex != null) ? " (step " + (stepIndex + 1) + ")" : ""), "Go to Step", "Change Language", "Preview Another Campaign", "Stop Preview"};
            } else {
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + ((stepIndex != null) ? " (step " + (stepIndex + 1) + ")" : ""), "Go to Step", "Preview Another Campaign", "Stop Preview"};
            }

            if (!canEditWalkthrough()) {
                if (AppInspector.getInstance().getConfig().isMultiLanguageEnabled()) {
                    menuItems = new String[]{"Refresh Campaign" + ((stepIndex != null) ? " (step " + (stepIndex + 1) + ")" : ""), "Change Language", "Preview Another Campaign", "Stop Preview"};
                } else {
                    menuItems = new String[]{"Refresh Campaign" + ((stepIndex != null) ? " (step " + (stepIndex + 1) + ")" : ""), "Preview Another Campaign", "Stop Preview"};
                }
            }

            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        // Looks up the clicked label in menuItems, the array this dialog was built
                        // from.
                        switch (menuItems[item]) {
                            case "Edit Walk-Thru":
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("action", "edit_wt");

                                    if (promotion != null && promotion.isWalkthrough()) {
                                        Tour tour = (Tour) promotion;
                                        data.put("promotion_id", tour.getPromotionId());
                                        data.put("promotion_revision_id", tour.getPromotionRevisionId());
                                        data.put("step_idx", tour.getCurrentStepIndex());
                                        data.put("origin", "preview_menu");
                                    }
                                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                                } catch (Exception e) {
                                    AbbiLog.error(e.getMessage());
                                }

                                openWalkthroughEditor();
                                break;

                            case "Go to Step":
                                showGoToStepDialog();
                                break;

                            case "Change Language":
                                AbbiLog.debug("Change Language");
                                showLanguageDialog();
                                break;

                            case "Preview Another Campaign":
                                AbbiLog.debug("showSelectAdminActionDialog - Back to Campaigns");
                                backToCampaigns();
                                break;

                            case "Stop Preview":
                                stopPreview();
                                break;

                            default:
                                if (menuItems[item].startsWith("Refresh Campaign")) {
                                    AbbiLog.debug("showSelectAdminActionDialog - Refresh campaign");
                                    refreshLanguageAndCampaign();
                                }
                                break;
                        }

                        dialog.dismiss();
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // The dialog text is the campaign name with its step position, from describePromotion.
            showStyledDialogWithText(builder, "Preview", describePromotion(promotion));

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Closes the dialog, returns the bubble to its default state and loads the campaign list.
     */
    private void backToCampaigns() {
        dismissDialog();
        sendMessage(BubbleStateFactory.createDefault());
        openCampaignList();
    }

    /**
     * Logs the stop with the promotion's fields when one is set, then closes the dialog and
     * returns to the power-mode screen.
     */
    private void stopPreview() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "stop_preview");

            if (promotion != null) {
                data.put("promotion_id", promotion.getPromotionId());
                data.put("promotion_type", promotion.getCls().getTypeName());
                data.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        AbbiLog.debug("Stop preview");
        dismissDialog();
        pushScreen(new PowerModeScreen(sdk));
    }

    /**
     * When multi-language is on and a code is selected, translations for that code are fetched and
     * loaded first. Each path then ends in refreshCampaign(true), including the error callback and
     * any exception thrown here.
     */
    private void refreshLanguageAndCampaign() {
        try {
            if (AppInspector.getInstance().getConfig().isMultiLanguageEnabled() && !TextUtils.isEmpty(selectedLanguageCode)) {
                EventTracker.getInstance().getAppLanguages(selectedLanguageCode, new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject jsonResult) {
                        AbbiLog.error("Fetching multi language map - httpCallCompletedWithError");
                        refreshCampaign(true);
                    }

                    @Override
                    public void onResponseWithHeaders(JSONObject jsonResult, Map<String, List<String>> responseHeaders) {
                        AbbiLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                        if (jsonResult != null) {
                            TranslationStore.getInstance().loadTranslations(jsonResult);
                        }
                        refreshCampaign(true);
                    }
                });
            } else {
                refreshCampaign(true);
            }
        } catch (Exception e) {
            AbbiLog.error("failed to get language anf refresh campaign");
            refreshCampaign(true);
        }
    }

    /**
     * Only for tours. The picker runs from 1 to the step count (e.g. 1–7 for seven steps) without
     * wrapping, and keyboard focus on its text field is blocked.
     */
    private void showGoToStepDialog() {
        try {
            if (promotion instanceof Tour) {
                final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
                final NumberPicker spNr = new NumberPicker(currentActivity);
                spNr.setMaxValue(((Tour) promotion).getStepCount());
                spNr.setMinValue(1);
                spNr.setWrapSelectorWheel(false);
                spNr.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                styleNumberPicker(spNr);

                FrameLayout frameLayout = new FrameLayout(currentActivity);
                // The picker is centered at a width parsed from "200px" by ActivityHelper.
                frameLayout.addView(spNr, new FrameLayout.LayoutParams(ActivityHelper.parseDimension("width", "200px", 1), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.DIALOG_THEME);
                builder.setView(frameLayout);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Converts the one-based pick to the zero-based stepIndex. Picking 3
                            // gives index 2, which showPromotion starts from after the refresh.
                            stepIndex = spNr.getValue() - 1;
                            refreshCampaign(false);
                            dialog.dismiss();

                        } catch (Exception e) {
                            AbbiLog.error(e.getMessage());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                showStyledDialogWithText(builder, "Go to Step", null);
            }

        } catch (Exception e) {
            AbbiLog.error("failed to createStartingStepDialog " + e.getMessage());
        }
    }

    /**
     * Fetches the app's languages. On success, on the main thread, it lists their names with the
     * selected one tinted in the primary color. The list order follows the HashMap's key order.
     */
    private void showLanguageDialog() {
        try {
            final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.DIALOG_THEME);

            PromotionService promotionService = new PromotionService();
            promotionService.fetchLanguages(sdk.getSettings().getAppId(), sdk.getSettings().getAuthToken(), new PromotionService.LanguagesCallback() {
                @Override
                public void onFailure() {
                    showErrorDialog("Failed to get languages");
                }

                @Override
                public void onSuccess(final HashMap<String, String> languages) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            languageMap = languages;
                            final SpannableString[] strings = new SpannableString[languageMap.size()];
                            int i = 0;
                            for (String name : languageMap.keySet()) {
                                strings[i] = new SpannableString(name);
                                if (name.equals(selectedLanguageName)) {
                                    strings[i].setSpan(new ForegroundColorSpan(Color.parseColor(ThemeColors.PRIMARY_COLOR)), 0, strings[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                i++;
                            }

                            builder.setItems(strings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    try {
                                        // The code is looked up by the clicked display name. Both
                                        // selections are kept before the request, so they hold
                                        // even if the request fails.
                                        selectedLanguageCode = languageMap.get(strings[item].toString());
                                        selectedLanguageName = strings[item].toString();

                                        EventTracker.getInstance().getAppLanguages(selectedLanguageCode, new JsonCallback() {
                                            @Override
                                            public void onResponse(JSONObject jsonResult) {
                                                // The error callback only logs. The campaign is
                                                // refreshed only after translations load
                                                // successfully.
                                                AbbiLog.error("Fetching multi language map - httpCallCompletedWithError");
                                            }

                                            @Override
                                            public void onResponseWithHeaders(JSONObject jsonResult, Map<String, List<String>> responseHeaders) {
                                                AbbiLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                                                if (jsonResult != null) {
                                                    TranslationStore.getInstance().loadTranslations(jsonResult);
                                                }
                                                // Refreshes with false so that a language change
                                                // does not prompt for the AutoSteps mode again.
                                                refreshCampaign(false);
                                            }
                                        });

                                        // The dialog closes right away, without waiting for the
                                        // translations response.
                                        dialog.dismiss();

                                    } catch (Exception e) {
                                        AbbiLog.error(e.getMessage());
                                    }
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            showStyledDialogWithText(builder, "Change Language", null);
                        }
                    });
                }
            });
        } catch (Exception ex) {
            AbbiLog.error("");
        }
    }

    /**
     * After the base registration, this instance becomes the bubble's listener when a promotion
     * manager exists. When a campaign is set and the list screen is not in front, the bubble shows
     * its promotion state. The selected language is then reset from config.
     */
    @Override
    public void register() {
        super.register();

        if (getPromotionManager() != null) {
            sdk.getBubble().setBubbleListener(this);

            Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            if (this.promotion != null && !(currentActivity instanceof WMPromotionsActivity)) {
                sendMessage(BubbleStateFactory.createPromotion(null));
            }
        }

        selectedLanguageName = AppInspector.getInstance().getConfig().getMultilangName();
        selectedLanguageCode = AppInspector.getInstance().getConfig().getMultilangUrl();
    }

    @Override
    public void onWalkthroughClosed(Tour tour) {
    }


    /**
     * Counts each call. For slide and banner steps, the bubble is toggled on. For other steps,
     * type 6 opens the pending-capture dialog after 500 ms. Otherwise, attempts 1–19 toggle the
     * bubble on, attempt 20 toggles it off and shows the can't-find dialog, and later attempts do
     * nothing until a transition resets the count. Nothing happens when the sdk is not ready.
     */
    @Override
    public void onStepReady(Tour tour, final PromotionStep nextStep) {
        stepAttempts++;

        if (isSdkReady()) {
            if (!nextStep.isSlideStep() && !nextStep.isBannerStep()) {
                // Step type 6: the step still waits for an element to be captured
                if (nextStep.getStepType() == 6) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingCaptureDialog();
                        }
                    }, 500);

                } else {
                    if (stepAttempts < 20) {
                        if (barView == null || !barView.isShown()) {
                            sendMessage(BubbleStateFactory.createToggle(true));
                        }
                    } else if (stepAttempts == 20) {
                        if (barView == null || !barView.isShown()) {
                            sendMessage(BubbleStateFactory.createToggle(false));
                        }
                        showCantFindStepDialog();
                    }
                }
            } else {
                if (barView == null || !barView.isShown()) {
                    sendMessage(BubbleStateFactory.createToggle(true));
                }
            }
        }
    }

    /**
     * Resets the attempt count. When the next step is automated and paused, an overlay is drawn
     * over the target element, and touching inside it removes the overlay and resumes the
     * walkthrough.
     */
    @Override
    public void onStepTransition(Tour tour, PromotionStep lastStep, PromotionStep nextStep, ElementResult rvr) {
        stepAttempts = 0;
        try {
            if (nextStep.isAutomationEnabled() && nextStep.isAutomationPaused()) {
                final Activity activity = AppInspector.getInstance().getCurrentActivity();
                final Rect bounds = new Rect();
                // Canvas elements take their bounds from the web element description, rounded into
                // the rect. Native views use their visible rect in screen coordinates.
                if (rvr.isCanvas()) {
                    rvr.getFeatureElement().getDescription().getWebElemDesc().getBounds().round(bounds);
                } else {
                    rvr.getView().getGlobalVisibleRect(bounds);
                }

                final boolean splitLayout = ViewUtils.isTabletMode();
                ViewGroup overlayViewGroup;

                // In tablet mode, the overlay goes into the overlay root and is sized to the
                // target view. The bounds are made relative to the target's window position.
                // Example: left 300 with the target at x 100 becomes 200.
                if (splitLayout) {
                    overlayViewGroup = (ViewGroup) ViewUtils.getOverlayRoot();
                    View target = ViewUtils.findTargetView(rvr.getView());

                    int[] viewLocationInWindow = new int[2];
                    target.getLocationInWindow(viewLocationInWindow);

                    bounds.left = bounds.left - viewLocationInWindow[0];
                    bounds.right = bounds.right - viewLocationInWindow[0];
                    bounds.top = bounds.top - viewLocationInWindow[1];
                    bounds.bottom = bounds.bottom - viewLocationInWindow[1];

                    spotlight = new SpotlightView(activity, bounds, target.getWidth(), target.getHeight(), null, true);
                    spotlight.setLayoutParams(new RelativeLayout.LayoutParams(target.getWidth(), target.getHeight()));
                } else {
                    // Otherwise, the overlay covers the whole decor view and keeps the
                    // screen-coordinate bounds.
                    overlayViewGroup = (ViewGroup) ViewUtils.getDecorView(activity);
                    spotlight = new SpotlightView(activity, bounds, overlayViewGroup.getWidth(), overlayViewGroup.getHeight(), null, true);
                }

                overlayViewGroup.addView(spotlight);
                spotlight.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch counts when its screen position is inside the bounds, or, in
                        // tablet mode, when its local position is, because those bounds were
                        // shifted. Returning false lets that touch reach the element underneath.
                        if ((bounds.contains((int) event.getRawX(), (int) event.getRawY())) || (splitLayout && bounds.contains((int) event.getX(), (int) event.getY()))) {
                            removeSpotlight();
                            CampaignManager.getInstance().resumeWalkthrough();
                            return false;
                        }

                        //Other events should NOT be propagated to underlying view
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Runs only for tours with no edited steps. Non-empty step text is handled as a CTA URL, and
     * empty text runs the tour's post actions. Errors are logged.
     */
    @Override
    public void onStepText(Tour tour, String text) {
        try {
            if (tour.getEditedStepCount() == 0) {
                if (!TextUtils.isEmpty(text)) {
                    campaignManager.handleCtaUrl(text, tour);
                } else {
                    campaignManager.runPostActions(tour);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStepAdvanced(Tour tour) {
    }

    /**
     * Dismissing a bar node opens the editor flow for the current step.
     */
    @Override
    public void onNodeDismissed(Integer stepIndex) {
        openWalkthroughEditor();
    }

    /**
     * Restarts the app so that the stored simulate values take effect. From API 29, a
     * high-priority notification is posted, and tapping it launches the app. Older platforms set
     * an alarm that fires the launch intent 100 ms later. The activity is then finished and the
     * process exits, so nothing after this call runs. Any missing piece (null activity, package
     * manager or launch intent) skips the restart.
     */
    public void resetAppForSimulate(final Activity activity) {
        try {
            if (activity != null) {
                PackageManager pm = activity.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(activity.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code, so the newest launch intent is the one used.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        if (Build.VERSION.SDK_INT > 28) {
                            createSimulateChannel(activity);
                            String CHANNEL_ID = "WalkMeSDK";
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(activity, CHANNEL_ID)
                                            .setSmallIcon(ABBI.getContext().getApplicationInfo().icon)
                                            .setContentTitle("Start Simulate")
                                            .setContentText("Tap to open the app in Simulate mode")
                                            .setContentIntent(mPendingIntent)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH);
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                            // The notification id is random in 0–999.
                            notificationManager.notify((int) (Math.random() * 1000), mBuilder.build());

                        } else {
                            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        }

                        activity.finish();
                        Runtime.getRuntime().exit(0);
                    }
                }
            }

        } catch (Exception e) {
            AbbiLog.error("Error reset app for simulate: " + e.getMessage());
        }
    }

    /**
     * Selecting a bar node records it as the start step and refreshes the campaign, together with
     * the language, to begin there.
     */
    @Override
    public void onNodeSelected(Integer stepIndex) {
        this.stepIndex = stepIndex;
        refreshLanguageAndCampaign();
    }

    /**
     * Handles the list screen closing, the app going to the background, configuration changes, a
     * campaign chosen in the list, and a shoutout start. Other keys only reach the base class. Any
     * exception is logged.
     */
    @Override
    public void onBusEvent(String busKey, final Bundle busValue) {
        super.onBusEvent(busKey, busValue);

        try {
            switch (busKey) {
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        int state = busValue.getInt("state");
                        JSONObject data = new JSONObject();
                        // State 1 logs a preview-screen exit, and any other state logs a
                        // simulate-screen exit. Both return to the power-mode screen.
                        data.put("action", state == 1 ? "preview_screen_exit" : "simulate_screen_exit");
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                    pushScreen(new PowerModeScreen(sdk));
                    break;

                case "walkme.sdk.IS_APP_FOREGROUND":
                    // A missing flag counts as foreground, so the bar is hidden only on an
                    // explicit false.
                    boolean appForeground = busValue.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                    if (!appForeground && barView != null && barView.isShown()) {
                        barView.hide();
                    }
                    break;

                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    try {
                        if (barView != null && promotion != null && promotion.getCls() == CampaignTypes.CampaignType.SWT) {
                            barView.updateLayout();
                        }
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                    break;

                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    // Chosen promotion and goal ids. Either can be null if the bundle lacks the
                    // key.
                    final long[] promotions = busValue.getLongArray("promotions");
                    final long[] goals = busValue.getLongArray("goals");

                    // State 1: preview chosen, state 2: simulate chosen
                    switch (busValue.getInt("state")) {
                        case 1:
                            // Preview needs exactly one id and loaded promotion data. Otherwise
                            // nothing happens for state 1.
                            if (promotions != null && promotions.length == 1 && PromotionManager2.getInstance().getPromoData() != null) {
                                sendMessage(BubbleStateFactory.createStart());

                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After 500 ms, the stored copy is looked up by id. Unlike
                                        // the constructor path, this does not fetch it again. An
                                        // unknown id logs the selection and stops.
                                        promotion = AppDataStore.getInstance().findPromotionById(promotions[0]);

                                        try {
                                            JSONObject data = new JSONObject();
                                            data.put("action", "preview_selected");
                                            if (promotion != null) {
                                                data.put("promotion_id", promotion.getPromotionId());
                                                data.put("promotion_type", promotion.getCls().getTypeName());
                                                data.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                            }
                                            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);
                                        } catch (Exception e) {
                                            AbbiLog.error(e.getMessage());
                                        }

                                        if (promotion == null) {
                                            return;
                                        }

                                        if (promotion.isCampaignHasAutoSteps()) {
                                            // First preview from the list: the AutoSteps dialog
                                            // has no Cancel, and the campaign is shown as not
                                            // refreshed.
                                            showAutoStepsDialog(false);
                                        } else {
                                            showPromotion(promotion, false);
                                        }
                                    }
                                }, 500);
                            }
                            break;

                        case 2:
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("action", "start_simulate");

                                        // A null array makes these counts throw inside this try,
                                        // so only the log is skipped.
                                        data.put("num_of_promotions", promotions.length);
                                        data.put("num_of_available_promotions", AppDataStore.getInstance().getPromotions().size());
                                        data.put("num_of_goals", goals.length);
                                        data.put("num_of_available_goals", AppDataStore.getInstance().getTours().size());
                                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                                    } catch (Exception e) {
                                        AbbiLog.error(e.getMessage());
                                    }

                                    // Ids are joined with a trailing comma: [12, 34] gives
                                    // "12,34,", and a null or empty array gives an empty string.
                                    StringBuilder promotionsIds = new StringBuilder();
                                    if (promotions != null) {
                                        for (long id : promotions) {
                                            promotionsIds.append(id).append(",");
                                        }
                                    }

                                    saveSimulatePromotions(promotionsIds.toString());

                                    StringBuilder goalsIds = new StringBuilder();
                                    if (goals != null) {
                                        for (long id : goals) {
                                            goalsIds.append(id).append(",");
                                        }
                                    }

                                    saveSimulateGoals(goalsIds.toString());
                                    showSimulateDialog();
                                }
                            }, 500);
                            break;
                    }
                    break;

                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    // Bundle.getLong returns 0 for a missing key, so a missing id is ignored.
                    long promotionId = busValue.getLong("walkme.sdk.PROMOTION_ID");
                    if (promotionId != 0) {
                        WMPromotionObject promotionObject = AppDataStore.getInstance().findPromotionById(promotionId);
                        // For a walkthrough, the bar selects the current step's node, this
                        // instance registers for step callbacks, and the bubble gets a refreshed
                        // capture state. Other campaigns get a plain promotion bubble. A shown bar
                        // hides the bubble in both cases.
                        if (promotionObject != null && promotionObject.isWalkthrough()) {
                            if (barView != null && barView instanceof PreviewBarView && promotionObject instanceof Tour) {
                                ((PreviewBarView) barView).selectPromotionNode(((Tour) promotionObject).getCurrentStep().getStepUuid());
                            }

                            CampaignManager.getInstance().addListener(this);
                            final Tour tour = (Tour) promotionObject;
                            CaptureState captureState = new CaptureState(tour, false, isNonSwtWalkthrough(tour), true);

                            if (barView == null || !barView.isShown()) {
                                sendMessage(BubbleStateFactory.createPromotion(captureState));
                            } else {
                                sendMessage(BubbleStateFactory.createHidden());
                            }

                        } else {
                            if (barView == null || !barView.isShown()) {
                                sendMessage(BubbleStateFactory.createPromotion(null));
                            } else {
                                sendMessage(BubbleStateFactory.createHidden());
                            }
                        }

                        // A connected campaign is passed to the preview bar.
                        if (promotionObject != null && promotionObject.getPromotionEventsData().isConnected() && barView != null && barView instanceof PreviewBarView) {
                            ((PreviewBarView) barView).setConnectedPromotion(promotionObject);
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();

        // Removes the overlay, then reloads the persisted translations, replacing any loaded
        // during preview by a language change.
        removeSpotlight();
        JSONObject savedTranslation = PersistentStore.getInstance().readJson("TRANSLATION_DATA");
        if (savedTranslation != null) {
            TranslationStore.getInstance().loadTranslations(savedTranslation);
        }
    }

    @Override
    public void activate() {
        super.activate();

        // Does nothing while the list screen is in front. An SWT campaign outside tablet mode
        // hides the bubble and shows the bar, building it on first use. Every other case opens the
        // preview menu.
        if (!(AppInspector.getInstance().getCurrentActivity() instanceof WMPromotionsActivity)) {
            if (promotion != null && promotion.getCls() == CampaignTypes.CampaignType.SWT && !ViewUtils.isTabletMode()) {
                sendMessage(BubbleStateFactory.createHidden());
                if (barView == null) {
                    barView = new PreviewBarView(AppInspector.getInstance().getCurrentActivity(), promotion, this);
                }
                barView.show();
            } else {
                showPreviewMenu();
            }
        }
    }

    @Override
    public void onStepShown(final Tour tour) {
        // Selects the shown step in the bar and toggles the bubble off. The capture-state bubble
        // is posted to the main looper, so it is sent after the toggle.
        final CaptureState captureState = new CaptureState(tour, false, isNonSwtWalkthrough(tour), false);
        if (barView != null && barView instanceof PreviewBarView) {
            ((PreviewBarView) barView).selectPromotionNode(tour.getCurrentStep().getStepUuid());
        }

        if (barView == null || !barView.isShown()) {
            sendMessage(BubbleStateFactory.createToggle(false));
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (barView == null || !barView.isShown()) {
                    sendMessage(BubbleStateFactory.createPromotion(captureState));
                } else {
                    sendMessage(BubbleStateFactory.createHidden());
                }
            }
        });
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Reads the manager's current campaign rather than the field. Non-walkthroughs send
        // nothing.
        final WMPromotionObject promotion = CampaignManager.getInstance().getCurrentPromotion();
        if (promotion != null && promotion.isWalkthrough()) {
            Tour tour = (Tour) promotion;
            try {
                JSONObject data = new JSONObject();
                data.put("action", "wt_step_info");
                data.put("promotion_id", promotion.getPromotionId());
                data.put("promotion_revision_id", promotion.getPromotionRevisionId());
                data.put("step_type", tour.getCurrentStep().getStepType());
                data.put("step_idx", tour.getCurrentStepIndex());
                data.put("origin", "preview");
                PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, data);
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }

            // Sends a capture state marked true, with the attempt count as its index, after
            // logging the step type and index.
            CaptureState captureState = new CaptureState(tour, true, isNonSwtWalkthrough(tour), false);
            captureState.setIndex(stepAttempts);
            sendMessage(BubbleStateFactory.createPromotion(captureState));
        }
    }

    @Override
    public void onRefreshCampaign() {
        // When the manager holds a different campaign than the one previewed, stepIndex is
        // cleared, so the refresh does not reuse a step from the other campaign.
        if (promotion != null && CampaignManager.getInstance().getCurrentPromotion() != null && promotion.getPromotionId() != CampaignManager.getInstance().getCurrentPromotion().getPromotionId()) {
            stepIndex = null;
        }
        refreshLanguageAndCampaign();
    }

    @Override
    public void onStopPreview() {
        stopPreview();
    }

    /**
     * Restores the promotion bubble unless the bar is shown, in which case the bubble stays
     * hidden.
     */
    @Override
    public void onDismissed() {
        if (barView == null || !barView.isShown()) {
            sendMessage(BubbleStateFactory.createPromotion(null));
        } else {
            sendMessage(BubbleStateFactory.createHidden());
        }
    }

    @Override
    public boolean isPromotionActive() {
        boolean returnValue;
        // A shown bar is hidden and the method reports true. Otherwise, the base class decides.
        if (barView != null && barView.isShown()) {
            barView.hide();
            returnValue = true;
        } else {
            returnValue = super.isPromotionActive();
        }
        return returnValue;
    }

    @Override
    public void onChangeLanguage() {
        // The bar's language action opens the same language dialog as the menu.
        showLanguageDialog();
    }

    @Override
    public void onPreviewAnother() {
        // The bar's "preview another" action returns to the campaign list.
        backToCampaigns();
    }
}
