/*
 * Drives the power-mode admin menu and its actions. activate shows the menu either as a list
 * dialog or as a PowerModeMenu bar, depending on ViewUtils.useDialogMenu(), and does nothing while
 * WMPromotionsActivity is in front. Choices from the dialog and the bar's PowerModeListener
 * callbacks lead to the same helpers: capture options, captured items, and preview or simulate.
 * Preview and simulate fetch data into the AppDataStore singleton and then open
 * WMPromotionsActivity with activity_state 1 or 2; app info opens it with 3. Most actions also log
 * a "pm_action" event through PowerModeEventLogger. Bus events cover log upload, app sync through
 * IntegrationScreen, and rebuilding the menu after a configuration change.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PowerModeScreen extends WalkMeBaseFragment implements EventBus2.EventBusListener, PowerModeMenu.PowerModeListener {


    /**
     * Created with the activity current at construction. It is rebuilt on configuration change,
     * shown by activate and hidden by isPromotionActive.
     */
    private BaseBarView menuView = new PowerModeMenu(AppInspector.getInstance().getCurrentActivity(), this);


    public PowerModeScreen(SdkSession sdk) {

        super(sdk);
    }

    /**
     * The click handler switches on the item index, so adminActions and the case numbers must be
     * kept in the same order.
     */
    private void showAdminActionDialog(Context context) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
            builder.setTitle("What would you like to do?");

            String[] adminActions = new String[]{"Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"};
            builder.setItems(adminActions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Capture
                            AbbiLog.debug("showSelectAdminActionDialog - Capture");
                            showCaptureDialog(context);
                            break;
                        case 1:
                            // Preview
                            sendPmAction("preview");
                            AbbiLog.debug("showSelectAdminActionDialog - preview");
                            // State 1 fetches campaigns and opens the promotions activity in
                            // preview mode.
                            loadCampaigns(1);
                            break;
                        case 2:
                            // Simulate
                            sendPmAction("simulate");
                            AbbiLog.debug("showSelectAdminActionDialog - Simulate");
                            // State 2 fetches campaigns and then chains into loadSimulation for
                            // goals.
                            loadCampaigns(2);
                            break;
                        case 3:
                            // Captured Items
                            AbbiLog.debug("showSelectAdminActionDialog - Captured Items");
                            loadCapturedItems();
                            break;
                        case 4:
                            // App Info
                            try {
                                sendPmAction("app_info");
                                AbbiLog.debug("showSelectAdminActionDialog - App Info");
                                Intent intent = new Intent(context, WMPromotionsActivity.class);
                                // State 3 is the same app-info mode that onAppInfo uses.
                                intent.putExtra("activity_state", 3);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                AbbiLog.error(ex.getMessage());
                            }
                            break;
                        case 5:
                            // Exit Power Mode
                            AbbiLog.debug("showSelectAdminActionDialog - Exit Power Mode");
                            // Exiting goes through onTokenExpired, the same path as
                            // onExitPowerMode.
                            onTokenExpired();
                            break;
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        JSONObject logData = new JSONObject();
                        logData.put("action", "cancel_pm_menu");
                        logData.put("origin", "idle");
                        // The origin "idle" separates this cancel from the capture dialog's
                        // cancel, which logs origin "capture_type".
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, logData);

                    } catch (Exception ex) {
                        AbbiLog.error(ex.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            showStyledDialog(builder);

        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Shows a title-only dialog with an OK button in the current activity. It is used to report
     * fetch failures and is reached through main-looper posts.
     */
    private void showMessageDialog(String msg) {

        try {
            Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.DIALOG_THEME);
            builder.setTitle(msg);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showStyledDialog(builder);

        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }
    }

    private void openCapturedItems(List<FeatureElement> featureElements, List<DataItem> dataItems) {

        ElementsScreen elementsScreen = new ElementsScreen(sdk, featureElements, dataItems);
        pushScreen(elementsScreen);
    }

    /**
     * The state (1 for preview, 2 for simulate) selects both the failure message and the follow-up
     * step. Campaigns and labels are requested separately, and nothing waits for the labels before
     * the follow-up runs. With a null sdk nothing is requested.
     */
    private void loadCampaigns(int state) {

        if (sdk != null) {

            PromotionService promotionService = new PromotionService();
            promotionService.fetchPromotions(null,
                    sdk.getSettings().getAccountId(),
                    sdk.getSettings().getAuthToken(),
                    new PromotionService.CampaignsCallback() {
                        @Override
                        public void onFailure() {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    if (state == 2) {
                                        showMessageDialog("Failed to get campaigns and goals list");
                                    } else {
                                        showMessageDialog("Failed to get campaigns");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(ArrayList<WMPromotionObject> promotions) {

                            // Promotions are stored before the main-thread step, so the activity
                            // or the simulation step can read them from AppDataStore.
                            AppDataStore.getInstance().setPromotions(promotions);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 2) {
                                        loadSimulation();
                                    } else {
                                        openPromotionActivity(1);
                                    }
                                }
                            });
                        }
                    });

            // Label failures are ignored. On success, the captured items are stored as paths in
            // AppDataStore.
            promotionService.fetchLabels(sdk.getSettings().getAccountId(),
                    sdk.getSettings().getAuthToken(),
                    new PromotionService.LabelsCallback() {
                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onSuccess(ArrayList<CapturedItem> capturedItems) {
                            AppDataStore.getInstance().setPaths(capturedItems);
                        }
                    });
        }
    }

    /**
     * "Capture Walk-Thru" is left out when isCaptureSwt() is true, which shifts the positions of
     * later items. For example, the list becomes [Capture Screen, Capture Element, Capture Smart
     * Walk-Thru], so index 2 is the smart option. For this reason the click handler switches on
     * the label text rather than the index.
     */
    private void showCaptureDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.DIALOG_THEME);
        builder.setTitle("Capture");

        List<String> options = new ArrayList<>();
        options.add("Capture Screen");
        options.add("Capture Element");

        if (!AppInspector.getInstance().getConfig().isCaptureSwt()) {
            options.add("Capture Walk-Thru");
        }

        options.add("Capture Smart Walk-Thru");

        builder.setItems(options.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();

                    if (sdk != null) {
                        // The label is looked up in the same options list that filled the dialog,
                        // so the label strings in the switch must match the ones added above.
                        String captureTitle = options.get(which);

                        switch (captureTitle) {
                            case "Capture Screen":
                                sendPmAction("capture_screen");

                                SaveCapturePresenter savePresenter = new SaveCapturePresenter(sdk,
                                        null,
                                        null,
                                        2,
                                        null,
                                        null);
                                pushScreen(savePresenter);
                                break;

                            case "Capture Element":
                                sendPmAction("capture_element");
                                ElementCaptureFragment elementCaptureFragment = new ElementCaptureFragment(sdk);
                                pushScreen(elementCaptureFragment);
                                break;

                            case "Capture Walk-Thru":
                                sendPmAction("capture_wt");
                                WalkThruCaptureFragment walkThruCapture = new WalkThruCaptureFragment(sdk, false);
                                pushScreen(walkThruCapture);
                                break;

                            case "Capture Smart Walk-Thru":
                                // Both walk-thru options log "capture_wt"; only the boolean passed
                                // to WalkThruCaptureFragment tells smart capture apart.
                                sendPmAction("capture_wt");
                                WalkThruCaptureFragment smartWalkThruCapture = new WalkThruCaptureFragment(sdk, true);
                                pushScreen(smartWalkThruCapture);
                                break;
                        }
                    }

                } catch (Exception ex) {
                    AbbiLog.error(ex.getMessage());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject logData = new JSONObject();
                    logData.put("action", "cancel_pm_menu");
                    logData.put("origin", "capture_type");
                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, logData);

                } catch (Exception ex) {
                    AbbiLog.error(ex.getMessage());
                }
                dialog.dismiss();
            }
        });

        showStyledDialog(builder);
    }

    /**
     * Sends {"action": action} as a "pm_action" event. Failures are logged rather than thrown, so
     * callers continue either way.
     */
    private void sendPmAction(String action) {
        try {
            JSONObject logData = new JSONObject();
            logData.put("action", action);
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, logData);
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }
    }


    /**
     * Starts WMPromotionsActivity in the given mode and pushes ActivityLaunchTask. The app-info
     * paths start the activity without pushing that task.
     */
    private void openPromotionActivity(int mode) {

        Activity activity = AppInspector.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, WMPromotionsActivity.class);
        intent.putExtra("activity_state", mode);
        activity.startActivity(intent);
        pushScreen(new ActivityLaunchTask(sdk));
    }

    /**
     * Requests elements and screens by app id (campaigns use the account id). On success it pushes
     * an ElementsScreen with both lists; on failure it shows a message on the main thread.
     */
    private void loadCapturedItems() {

        if (sdk != null) {
            PromotionService promotionService = new PromotionService();
            promotionService.fetchSegmentations(sdk.getSettings().getAppId(),
                    sdk.getSettings().getAuthToken(), new PromotionService.ElementsCallback() {
                        @Override
                        public void onFailure() {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showMessageDialog("Failed to get elements and screens list");
                                }
                            });
                        }

                        @Override
                        public void onSuccess(List<FeatureElement> elements, List<DataItem> screens) {

                            openCapturedItems(elements, screens);
                        }
                    });
        }

    }

    /**
     * Runs only after campaigns loaded in simulate mode. It fetches goals, converts them to
     * ScreenItem tours for AppDataStore, and then opens the activity in mode 2.
     */
    private void loadSimulation() {

        if (sdk != null) {

            PromotionService promotionService = new PromotionService();
            promotionService.fetchGoals(sdk.getSettings().getAppId(),
                    sdk.getSettings().getAuthToken(),
                    new PromotionService.GoalsCallback() {
                        @Override
                        public void onFailure() {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    showMessageDialog("Failed to start Simulate");
                                }
                            });
                        }

                        @Override
                        public void onSuccess(List<GoalDescriptor> goals) {

                            List<ScreenItem> tours = ScreenItem.convertGoals(goals);
                            AppDataStore.getInstance().setTours(tours);
                            openPromotionActivity(2);
                        }
                    });
        }
    }

    /**
     * Setup happens only when getPromotionManager() is non-null. It makes this screen the bubble
     * listener, shows the default bubble, clears stored promotions and resets the highlighter, and
     * requests the four button icons without a target view.
     */
    @Override
    public void register() {
        super.register();

        try {

            if (getPromotionManager() != null) {

                sdk.getBubble().setBubbleListener(this);
                sendMessage(BubbleStateFactory.createDefault());

                // The cast fixes which setPromotions signature the null argument matches.
                AppDataStore.getInstance().setPromotions((ArrayList<WMPromotionObject>) null);

                ElementHighlighter.getInstance().reset();

                ResourceCache.getInstance().loadImage(ButtonType.MAIN_ICON, (ImageView) null);
                ResourceCache.getInstance().loadImage(ButtonType.CLOSE_ICON, (ImageView) null);
                ResourceCache.getInstance().loadImage(ButtonType.BACK_ICON, (ImageView) null);
                ResourceCache.getInstance().loadImage(ButtonType.MENU_ICON, (ImageView) null);
            }

        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }
    }

    @Override
    public void onBusEvent(String event, Bundle data) {
        super.onBusEvent(event, data);

        switch (event) {

            // Logs close_app_info when the promotions activity reports that it is gone.
            case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":

                try {
                    JSONObject logData = new JSONObject();
                    logData.put("action", "close_app_info");
                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, logData);

                } catch (Exception ex) {
                    AbbiLog.error(ex.getMessage());
                }
                break;

            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                if (menuView != null) {
                    try {
                        // Rebuilds the bar menu against the activity that is current after the
                        // configuration change.
                        menuView = new PowerModeMenu(AppInspector.getInstance().getCurrentActivity(), this);

                    } catch (Exception ex) {
                        AbbiLog.error(ex.getMessage());
                    }
                }
                break;

            // Builds the upload URL from appUrl by replacing "${ROUTE}" with "logs" and adding
            // auth plus every UserData key. For example, "base/${ROUTE}" with token T and {"k":"a
            // b"} becomes "base/logs?auth=T&k=a+b". Only the UserData values are URL-encoded; the
            // token is not.
            case "walkme.sdk.KEY_SEND_LOGS":
                sendPmAction("send_logs");

                try {

                    String urlRoute = sdk.getSettings().getAppUrl();
                    if (urlRoute == null) {

                        AbbiLog.error("No appUrl!");
                        // This break leaves the switch, so no upload is attempted without an
                        // appUrl.
                        break;
                    }

                    urlRoute = urlRoute.replace("${ROUTE}", "logs");
                    StringBuilder sb = new StringBuilder(String.format("%s?auth=%s", urlRoute, sdk.getSettings().getAuthToken()));
                    JSONObject settings = UserData.getInstance().toJson();

                    // Append dynamic query string
                    for (Iterator<String> iterator = settings.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        sb.append(String.format("&%s=%s", key, URLEncoder.encode(settings.get(key).toString(), "utf-8")));
                    }

                    PromotionService promotionService = new PromotionService();
                    promotionService.uploadFile(sb.toString(), AbbiLog.getLogFile(), sdk.getSettings().getAccountId(), sdk.getSettings().getAuthToken());

                } catch (Exception ex) {
                    AbbiLog.error("Error on sending logs " + ex.getMessage());
                }

                break;

            case "walkme.sdk.KEY_SYNC_APP":
                sendPmAction("sync_app_assets");
                try {

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 1000 ms this pushes IntegrationScreen with the integration URL
                            // as the app identifier and a null config. That screen therefore uses
                            // the session credentials, and its Cancel returns here.
                            pushScreen(new IntegrationScreen(sdk, sdk.getSettings().getIntegrationUrl(), null));
                        }
                    }, 1000);

                } catch (Exception ex) {
                    AbbiLog.error(ex.getMessage());
                }

                break;
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    /**
     * Does nothing while WMPromotionsActivity is current. Otherwise it shows the admin dialog or
     * the bar menu. The bubble is hidden while the bar is shown, and onDismissed restores it.
     */
    @Override
    public void activate() {
        super.activate();

        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

        if (!(currentActivity instanceof WMPromotionsActivity)) {

            if (ViewUtils.useDialogMenu()) {

                showAdminActionDialog(currentActivity);

            } else {

                sendMessage(BubbleStateFactory.createHidden());

                if (menuView == null) {
                    // Recreates the bar only when the field is null; otherwise the existing
                    // instance is shown again.
                    menuView = new PowerModeMenu(currentActivity, this);
                }

                menuView.show();
            }
        }
    }

    @Override
    public void onAppInfo() {
        sendPmAction("app_info");

        Activity activity = AppInspector.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 3);
        activity.startActivity(intent);
    }

    @Override
    public void onExitPowerMode() {
        onTokenExpired();
    }

    @Override
    public void onDismissed() {
        sendMessage(BubbleStateFactory.createDefault());
    }

    /**
     * A visible bar menu is hidden and the method returns true; otherwise the superclass decides.
     * Calling it therefore has the side effect of closing the menu.
     */
    @Override
    public boolean isPromotionActive() {
        boolean isPromoShowing = false;
        if (menuView != null && menuView.isShown()) {
            menuView.hide();
            isPromoShowing = true;
        } else {
            isPromoShowing = super.isPromotionActive();
        }

        return isPromoShowing;
    }

    @Override
    public void onNewCapture() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        showCaptureDialog(activity);
    }

    @Override
    public void onCapturedItems() {
        loadCapturedItems();
    }

    /**
     * Same path as dialog option 1: log "preview", then load campaigns in state 1.
     */
    @Override
    public void onPreviewAndEdit() {
        sendPmAction("preview");
        loadCampaigns(1);
    }

    /**
     * Same path as dialog option 2: log "simulate", then load campaigns and goals in state 2.
     */
    @Override
    public void onSimulate() {
        sendPmAction("simulate");
        loadCampaigns(2);
    }
}
