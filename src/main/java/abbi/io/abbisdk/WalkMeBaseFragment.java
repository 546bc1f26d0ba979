/*
 * Abstract base for the SDK's screens, which the session's manager switches between through
 * pushScreen. The constructor subscribes to a fixed set of EventBus2 keys, register adds a touch
 * listener, and unregister removes both, clears the bubble listeners and sets sdk to null. After
 * unregister, isSdkReady is false and helpers that check it do nothing. Helpers send bubble
 * states, show styled dialogs, flash a highlight overlay, add and remove a loader fragment and
 * dismiss campaigns. One dialog reference is shared between the dialog helpers and onBusEvent so a
 * shown dialog can be re-shown after a configuration change. The activate, deactivate and
 * setActive hooks are empty here.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

public abstract class WalkMeBaseFragment implements EventBus2.EventBusListener, TouchEventDispatcher.TouchListener, BubbleController {


    /**
     * Tag under which addLoaderFragment adds the loader and removeLoaderFragment finds it again.
     */
    private static String LOADER_FRAGMENT_TAG = "WALKME_FRAGMENT_LOADER";

    /**
     * Set to null by unregister; isSdkReady and getPromotionManager guard against that.
     */
    protected SdkSession sdk;

    /**
     * The one dialog this screen tracks; set when shown or styled, cleared by cancel or by a
     * dismiss not caused by a configuration change.
     */
    private AlertDialog dialog;
    /**
     * Holds only the most recently added highlight overlay, which removeViewDelayed detaches.
     */
    private View overlayView;
    /**
     * Set just before the configuration-change dismiss so the dismiss listener keeps the dialog
     * reference; the listener resets it.
     */
    private boolean ignoreDismiss = false;

    public WalkMeBaseFragment(SdkSession sdk) {
        this.sdk = sdk;
        // The subscription lasts from construction until unregister, not from register.
        EventBus2.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", "walkme.sdk.KEY_SHOUTOUT_STARTED",
                "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", "BUS_KEY_TOKEN_EXPIRED", "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", "walkme.sdk.KEY_SEND_LOGS"
                , "walkme.sdk.DATA_FETCHED", "walkme.sdk.KEY_SYNC_APP", "walkme.sdk.IS_APP_FOREGROUND");
    }

    /**
     * Walks the view tree depth first; each TextView, buttons included, has white text turned
     * black and, on API 17 and later, left-to-right direction forced. Leaf views that are not
     * TextViews are left alone.
     */
    private void applyRtlLayout(View view) {
        if (view instanceof TextView) {
            try {
                TextView btn = (TextView) view;
                if (btn.getCurrentTextColor() == Color.WHITE) {
                    btn.setTextColor(Color.BLACK);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    btn.setTextDirection(View.TEXT_DIRECTION_LTR);
                    btn.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable e) {
                AbbiLog.error(e.getMessage());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyRtlLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Starts receiving touch events through onDispatchedTouchEvent.
     */
    public void register() {
        TouchEventDispatcher.getInstance().addListener(this);
    }

    /**
     * Runs on the main looper after the delay; with no overlay it does nothing, and a failure to
     * detach is only logged.
     */
    protected void removeViewDelayed(int delayMilliseconds) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlayView != null) {
                        ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                    }
                } catch (Exception ignore) {
                    AbbiLog.error(ignore.toString());
                }
            }
        }, delayMilliseconds);
    }

    /**
     * Dropped silently when sdk is null or has no bubble, for example after unregister.
     */
    protected void sendMessage(BubbleState bubbleState) {
        if (isSdkReady()) {
            sdk.getBubble().setViewsListener(bubbleState);
        }
    }

    /**
     * The manager swaps in the next screen; if it throws, the error is logged and this screen
     * stays current.
     */
    protected void pushScreen(WalkMeBaseFragment nextFragment) {
        try {
            sdk.getManager().setState(nextFragment);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    protected void showStyledDialog(final AlertDialog.Builder alertDialogBuilder) {
        showStyledDialogWithText(alertDialogBuilder, null, null);
    }

    protected void showStyledDialogWithText(final AlertDialog.Builder alertDialogBuilder, final String title, final String message) {
        showStyledDialogWithTextColor(alertDialogBuilder, title, message, Color.BLACK);
    }


    /**
     * Dismisses any tracked dialog, builds the new one, styles any list and the buttons, adds a
     * custom title, shows it and then calls styleDialog.
     */
    protected void showStyledDialogWithTextColor(final AlertDialog.Builder alertDialogBuilder, final String title, final String message, final int textColor) {
        try {

            // Dismissing first keeps at most one tracked dialog on screen.
            if (this.dialog != null && this.dialog.isShowing()) {
                dialog.dismiss();
            }

            final AlertDialog alertDialog = alertDialogBuilder.create();

            // Only list dialogs have a ListView; a plain message dialog skips this block.
            if (alertDialog.getListView() != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        alertDialog.getListView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        alertDialog.getListView().setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                } catch (Throwable e) {
                    AbbiLog.error(e.getMessage());
                }

                alertDialog.getListView().setDivider(new ColorDrawable(Color.parseColor(ThemeColors.lightGrayColor)));
                alertDialog.getListView().setDividerHeight(2);
            }
            // Neither an outside touch nor back closes the dialog, so its buttons are the way out.
            alertDialog.setCanceledOnTouchOutside(false);

            alertDialog.setCancelable(false);
            // Buttons exist only once the dialog is showing, so they are coloured in the show
            // listener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    WalkMeBaseFragment.this.dialog = alertDialog;
                    Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setTextColor(Color.parseColor(ThemeColors.secondaryTextColor));
                    }
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(Color.parseColor(ThemeColors.primaryColor));
                    }
                }
            });

            // The message is shown only inside the custom title, so a message without a title is
            // not added here.
            if (!TextUtils.isEmpty(title)) {
                LinearLayout titleContainer = new LinearLayout(AppInspector.getInstance().getCurrentActivity());
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        titleContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        titleContainer.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                } catch (Throwable e) {
                    AbbiLog.error(e.getMessage());
                }

                int pad = ViewUtils.dpToPx(5);
                titleContainer.setPadding(pad, pad, pad, pad);
                titleContainer.setOrientation(LinearLayout.VERTICAL);

                LinearLayout titleContainer2 = new LinearLayout(AppInspector.getInstance().getCurrentActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int pad2 = ViewUtils.dpToPx(5);
                // Left margin of 10 dp and 5 dp on the other sides, inside the container's 5 dp
                // padding.
                lp.setMargins(ViewUtils.dpToPx(10), pad2, pad2, pad2);
                titleContainer2.setLayoutParams(lp);
                titleContainer2.setOrientation(LinearLayout.VERTICAL);


                TextView titleText = new TextView(AppInspector.getInstance().getCurrentActivity());
                titleText.setTextSize(20);
                titleText.setLineSpacing(1, 1);
                titleText.setText(title);
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setTextColor(textColor);

                titleContainer2.addView(titleText);

                if (!TextUtils.isEmpty(message)) {
                    TextView titleText1 = new TextView(AppInspector.getInstance().getCurrentActivity());
                    titleText1.setTextSize(18);
                    titleText1.setLineSpacing(1, 1);
                    titleText1.setText(message);

                    titleContainer2.addView(titleText1);
                }

                titleContainer.addView(titleContainer2);

                alertDialog.setCustomTitle(titleContainer);
            }
            // Shown before styleDialog because styleDialog reads the dialog window's decor view.
            alertDialog.show();

            styleDialog(alertDialog);
        } catch (Exception e) {
            AbbiLog.error("setDialogStyle " + e.getMessage());
        }
    }

    /**
     * Tags the decor view with a marker string, then after 50 ms on the main looper finds the
     * dialog content and runs applyRtlLayout on it. Setup errors are swallowed without logging.
     */
    protected void styleDialog(final AlertDialog alertDialog) {
        try {
            alertDialog.getWindow().getDecorView().setTag("WALKME_VIEW");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        View contentView = ViewUtils.findDialogContent(alertDialog.getWindow().getDecorView());
                        if (contentView != null) {
                            applyRtlLayout(contentView);
                        }
                    } catch (Exception e) {
                        AbbiLog.error("" + e.getMessage());
                    }
                }
            }, 50);
            this.dialog = alertDialog;
            // A dismiss triggered by onBusEvent keeps the reference so the same dialog can be
            // shown again; any other dismiss forgets it.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (ignoreDismiss) {
                        ignoreDismiss = false;
                    } else {
                        dialog = null;
                    }
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog = null;
                }
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing with no current activity; otherwise adds the highlight to the decor view on the
     * UI thread and remembers it in overlayView.
     */
    protected void showOverlay(final RectF bounds) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewGroup decorView = (ViewGroup) AppInspector.getInstance().getCurrentActivity().getWindow().getDecorView();
                        overlayView = ViewUtils.createHighlightView(bounds, Color.parseColor(ThemeColors.errorRedColor), 10);
                        decorView.addView(overlayView);
                    } catch (Exception e) {
                        AbbiLog.error(e.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent ev) {
        // to be overridden as needed
    }

    /**
     * The three keys are checked one after another, so each handler runs only for its own key.
     */
    @Override
    public void onBusEvent(String key, Bundle extras) {
        if ("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(key)) {
            try {
                if (dialog != null) {
                    try {
                        // The dialog is shown again in finally, so it reappears even if the
                        // dismiss throws.
                        ignoreDismiss = true;
                        dialog.dismiss();
                    } catch (Exception e) {
                        AbbiLog.error("focus change on presented alert:  " + e);
                    } finally {
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                AbbiLog.error("something went wrong with configuration change " + e.getMessage());
            }
        }
        if ("walkme.sdk.DATA_FETCHED".equals(key)) {
            // Promotions are cleared only while the state manager is active and settings are not
            // visible.
            if (StateManager.getInstance().isActive() && !StateManager.getInstance().isSettingsVisible()) {
                if (PromotionManager2.getInstance().getPromoData() != null) {
                    PromotionManager2.getInstance().getPromoData().clearPromotions();
                }
                dismissAllCampaigns();
            }
        }
        // Campaigns are dismissed before the session is reset in onTokenExpired.
        if ("BUS_KEY_TOKEN_EXPIRED".equals(key) && StateManager.getInstance().isActive()){
            dismissAllCampaigns();
            onTokenExpired();
        }

    }

    @Override
    public void onStateChanged(boolean shouldClean) {
        if (isSdkReady() && StateManager.getInstance().isActive()) {
            sdk.getBubble().showViews();
        }
    }


    /**
     * Subclasses call this first, so their own unregister code must not rely on sdk afterwards.
     */
    public void unregister() {
        TouchEventDispatcher.getInstance().removeListener(this);
        EventBus2.getInstance().unregister(this);
        if (isSdkReady()) {
            sdk.getBubble().setBubbleListener(null);
            sdk.getBubble().setPreciseCaptureListener2(null);
        }
        sdk = null;
    }

    /**
     * Parses the given config, or skips parsing when it is null, then clears stored simulation
     * values and goal names, removes the loader, dismisses campaigns and returns to
     * PowerModeScreen. An exception stops the remaining steps.
     */
    protected void handleLinkedPromotions(JSONObject appDefObj) {
        try {

            if (appDefObj != null) {
                sdk.getSettings().parseConfig(appDefObj);
            }
            ABBI.setFlag(1739);
            if (PromotionManager2.getInstance().getPromoData() != null) {
                PromotionManager2.getInstance().getPromoData().clearPromotions();
            }
            Storage.getInstance().removeStringValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            Storage.getInstance().removeStringValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
            Storage.getInstance().removeStringValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
            Storage.getInstance().clearGoalNames();

            removeLoaderFragment();
            dismissAllCampaigns();
            pushScreen(new PowerModeScreen(sdk));
        } catch (Exception e) {
            AbbiLog.error("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setActive(boolean b) {}

    @Override
    public void activate() {}

    @Override
    public void deactivate() {}

    /**
     * Calls the bubble's dismissOverlay on every query and returns its result; false when the SDK
     * is not ready.
     */
    public boolean isPromotionActive() {
        return isSdkReady() && sdk.getBubble().dismissOverlay();
    }


    protected boolean isSdkReady() {
        return sdk != null && sdk.hasBubble();
    }

    /**
     * Null once unregister has cleared sdk.
     */
    protected BubbleOverlay getPromotionManager() {
        return sdk != null ? sdk.getBubble() : null;
    }

    /**
     * dismiss all active promotions
     */
    protected void dismissAllCampaigns() {
        // Runs in order: pending promotion, queued promotion, current campaign, pending step, then
        // the broadcast; an exception skips the remaining steps, including the broadcast.
        try {
            PromotionManager2.getInstance().clearPendingPromotion();
            PromotionManager2.getInstance().clearQueuedPromotion();
            CampaignManager.getInstance().dismissCurrent();
            CampaignManager.getInstance().clearPendingStep();
            EventBus2.getInstance().post("walkme.sdk.DESTROY_ALL_CAMPAIGNS", null);
        } catch (Exception e) {
            AbbiLog.error("dismissAllActiveCampaigns " + e.getMessage());
        }
    }

    /**
     * Needs a current activity, since it is used before any check; the loader goes into a
     * container chosen by whether the activity has an action bar.
     */
    protected void addLoaderFragment() {
            final Activity activity = AppInspector.getInstance().getCurrentActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean hasActionBar = ActivityHelper.hasActionBar(activity);
                        int fragmentContainer = ViewUtils.resolveContainerId(activity,hasActionBar);
                        LoaderFragment loaderFragment = new LoaderFragment();
                        FragmentManager fragmentManager = activity.getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        fragmentManager.beginTransaction()
                                .add(fragmentContainer, loaderFragment, LOADER_FRAGMENT_TAG)
                                .commit();
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        AbbiLog.error(" addLoaderFragment failed :  " + e.getMessage());
                    }
                }
            });

    }

    /**
     * Runs on the caller's thread; with no loader under the tag it does nothing, and any failure
     * is logged.
     */
    void removeLoaderFragment(){
        try {
            FragmentManager fragmentManager = AppInspector.getInstance().getCurrentActivity().getFragmentManager();
            Fragment loaderFragment = fragmentManager.findFragmentByTag(LOADER_FRAGMENT_TAG);
            if (loaderFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                AbbiLog.debug("remove fragment with tag  = " );
                ft.remove(loaderFragment).commit();
            }
        }catch (Exception e) {
            AbbiLog.error(" removeLoaderFragment failed :  " + e.getMessage());
        }
    }

    protected void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void closeScreen() {
        dismissDialog();
    }

    /**
     * Logs the exit event, destroys the bubble, resets the session and switches to
     * PowerModeTokenScreen; sdk must still be set.
     */
    protected void onTokenExpired() {
        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_exit",sdk,null);
        sdk.destroyBubble();
        sdk.getSettings().initSession();
        pushScreen(new PowerModeTokenScreen(sdk));
    }

}
