/*
 * Runs the simulate state of power mode. While active, it reacts to bus messages: a segmentation
 * error opens a dialog, and a reached goal shows a centered toast. Activating it opens a menu.
 * Stopping the simulation clears stored simulate data and promotions, logs a stop event and pushes
 * the token screen; exiting power mode is the other choice. Touch events go to a long-press
 * detector, which pushes the login screen. Goal names are read from storage once, at construction,
 * and decide which goal messages produce a toast.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class SimulateHandler extends WalkMeBaseFragment implements LongPressDetector.LongPressListener {

    /**
     * Goal names loaded at construction; if loading throws this stays null and no goal toast is
     * ever shown.
     */
    private HashMap<Long, String> goals;
    /**
     * Receives every dispatched touch and calls back onLongPress on this handler.
     */
    private LongPressDetector touchDetector = new LongPressDetector(this);

    public SimulateHandler(SdkSession aSdk) {
        super(aSdk);
        // A storage failure is only logged so the handler is still built.
        try {
            goals = Storage.getInstance().getGoalNames();
        } catch(Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    private void showGoalToast(final String aGoalName) {
        // Only a non-empty name that matches one of the stored goal values gets a toast; unknown
        // names are ignored.
        if(!TextUtils.isEmpty(aGoalName) && goals != null && goals.containsValue(aGoalName)) {
        // Posted to the main looper so the toast is created and shown on the UI thread whatever
        // thread delivered the message.
        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                Activity a = AppInspector.getInstance().getCurrentActivity();
                Toast toast = Toast.makeText(a, "Reached Goal " + aGoalName, Toast.LENGTH_SHORT);
                // A negative offset lifts the toast above center; for a display 1920 pixels high
                // it sits 320 pixels up.
                toast.setGravity(Gravity.CENTER, 0, -(ViewUtils.getDisplaySize().y / 6));
                toast.show();
            }
        });
        }
    }

    private void showSimulateMenu() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,ThemeColors.dialogTheme);

        alertDialogBuilder.setTitle("Simulate");

        String[] items = {"Stop simulate", "Exit Power Mode"};

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    // Both choices first end the simulation and dismiss campaigns; which is 0 for
                    // "Stop simulate" and 1 for "Exit Power Mode", following the items array
                    // order.
                    clearSimulateState();
                    dismissAllCampaigns();
                    switch (which) {
                        case 0: {
                            try{
                                JSONObject json = new JSONObject();
                                json.put("action","stop_simulate");
                                PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action",sdk,json);
                            }catch (Exception e){
                                AbbiLog.error(e.getMessage());
                            }
                            AbbiLog.debug("showSelectAdminActionDialog - Stop Simulate");
                            pushScreen(new PowerModeTokenScreen(sdk));
                            break;
                        }
                        case 1: {
                            AbbiLog.debug("showSelectAdminActionDialog - Exit Power Mode");
                            onTokenExpired();
                            break;
                        }
                        default: {

                        }
                    }
                    // Skipped if any step above throws, since the outer catch only logs.
                    dialog.dismiss();
                }
                catch(Exception e)
                {
                    AbbiLog.error(e.toString());
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showStyledDialog(alertDialogBuilder);
    }

    /**
     * The device id key is read before it is removed below, so clearSimulateData runs only when a
     * simulate device id was stored; reversing these steps would skip it.
     */
    private void clearSimulateState() {
        if(PromotionManager2.getInstance().getPromoData() != null)
            PromotionManager2.getInstance().getPromoData().clearPromotions();
        String simulatePromotion = Storage.getInstance().getDefaultString("WalkMeUser","POWER_MODE_SIMULATE_DEVICE_ID");
        if(simulatePromotion != null)
            Storage.getInstance().clearSimulateData();
        Storage.getInstance().removeStringValue("WalkMeUser","POWER_MODE_SIMULATE_DEVICE_ID");
        Storage.getInstance().removeStringValue("WalkMeUser","POWER_MODE_SIMULATE_PROMOTIONS");
        Storage.getInstance().removeStringValue("WalkMeUser","POWER_MODE_SIMULATE_GOALS_IDS");
        Storage.getInstance().clearGoalNames();
    }


    @Override
    public void register() {
        super.register();
        // The bubble listener and the alert state are set only when a promotion manager exists.
        if(getPromotionManager() != null) {
            sdk.getBubble().setBubbleListener(this);
            sendMessage(BubbleStateFactory.createAlert());

        }
    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent ev) {
        touchDetector.dispatchTouch(ev);
    }

    public void showSimulateError(String aErrorMsg) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,ThemeColors.dialogTheme);
        alertDialogBuilder.setTitle("Campaign Segmentation Failed");
        alertDialogBuilder.setMessage(aErrorMsg);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AbbiLog.debug("### simulate dialog show");
        // The builder is prepared on the calling thread; only showing the dialog is posted to the
        // main looper.
        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(alertDialogBuilder);
            }
        });

    }

    @Override
    public void onBusEvent(String aKey, Bundle aBundle) {
        super.onBusEvent(aKey, aBundle);
        // Other keys fall through to the base handling already done by the super call.
        if("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(aKey)) {
            showSimulateError(aBundle.getString("message"));
        } else if("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(aKey)) {
            showGoalToast(aBundle.getString("goalName"));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void activate() {
        super.activate();
        // Every activation opens the simulate menu again.
        showSimulateMenu();
    }

    /**
     * A long press anywhere leaves simulate and pushes the power mode login screen.
     */
    @Override
    public void onLongPress() {
        //go to login screen
        pushScreen(new PowerModeLogin(sdk));
    }
}
