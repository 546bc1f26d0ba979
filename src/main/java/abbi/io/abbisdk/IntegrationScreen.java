/*
 * Runs the app integration step with a progress dialog and then continues to the next screen.
 * register hides the bubble and, on the main thread, clears the loader and campaigns before
 * calling integrateApp. integrateApp shows a rounded white dialog, makes the integration request
 * on a background thread, and posts the result back to the main looper after a fixed delay. On
 * success the config is handed to handleLinkedPromotions. On failure a Try Again / Cancel dialog
 * appears, and Cancel picks the next screen by whether config is null.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class IntegrationScreen extends WalkMeBaseFragment {

    /**
     * Both views are built once, with whatever activity is current when this screen is
     * constructed, and are reused by every integrateApp call, including retries from
     * onIntegrationFailed.
     */
    private ProgressBar progressBar = new ProgressBar(AppInspector.getInstance().getCurrentActivity(), null, android.R.attr.progressBarStyleSmall);
    private TextView statusText = new TextView(AppInspector.getInstance().getCurrentActivity());
    private String appIdentifier;
    /**
     * May be null, as when PowerModeScreen's sync action creates this screen. When it is non-null
     * and has a "user" object, it supplies the credentials. It is also passed to
     * handleLinkedPromotions and decides where Cancel leads.
     */
    private JSONObject config;


    public IntegrationScreen(SdkSession sdk, String appId, JSONObject config) {
        super(sdk);
        this.config = config;
        this.appIdentifier = appId;
    }


    /**
     * Sets the status text, shows a non-cancellable-by-outside-touch dialog, and then hands the
     * request to a worker thread. Any exception while building or showing the dialog is only
     * logged.
     */
    private void integrateApp() {

        try {
            statusText.setText("Integrating App...");

            AlertDialog.Builder builder = DialogFactory.createProgressDialog(statusText, progressBar);
            AlertDialog d = builder.create();

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(50);
            drawable.setColor(Color.WHITE);
            d.getWindow().setBackgroundDrawable(drawable);
            d.setCanceledOnTouchOutside(false);
            d.show();
            styleDialog(d);

            // The request runs off the main thread; every later UI change is posted back through a
            // main-looper Handler.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // With an empty or null identifier the thread posts nothing, so neither
                    // onIntegrationSuccess nor onIntegrationFailed runs.
                    if (!TextUtils.isEmpty(appIdentifier)) {

                        JSONObject user = config != null ? config.optJSONObject("user") : null;
                        // When a user object exists, the account id comes from user.account_id and
                        // the token from config's top-level "token"; otherwise both come from the
                        // session settings. For example, {"user":{"account_id":"a1"},"token":"t9"}
                        // gives integrateApp(appId, "a1", "t9").
                        final boolean success = EventTracker.getInstance().apiClient.integrateApp(appIdentifier, user != null ? user.optString("account_id") : sdk.getSettings().getAccountId(), user != null ? config.optString("token") : sdk.getSettings().getAuthToken());
                        // The outcome is shown 4000 ms after the request returns, whatever the
                        // request took.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (success) {
                                    progressBar.setVisibility(View.GONE);
                                    statusText.setText("App successfully integrated");

                                    // The success text stays visible for another 3000 ms before
                                    // the dialog closes and the flow continues.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            d.dismiss();
                                            onIntegrationSuccess();
                                        }
                                    }, 3000);

                                } else {
                                    d.dismiss();
                                    onIntegrationFailed();
                                }
                            }
                        }, 4000);
                    }
                }
            });
            t.start();

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    private void onIntegrationSuccess() {
        handleLinkedPromotions(config);
    }

    /**
     * Builds a retry dialog in the current activity, with the message drawn in pink text.
     */
    private void onIntegrationFailed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(AppInspector.getInstance().getCurrentActivity(), ThemeColors.DIALOG_THEME);
        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A retry runs the whole integrateApp flow again with the same appIdentifier and
                // config.
                integrateApp();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();

                    // A null config means this screen came from PowerModeScreen's sync action, so
                    // Cancel returns to PowerModeScreen; otherwise it goes to
                    // PowerModeTokenScreen.
                    if (config == null) {
                        PowerModeScreen powerModeScreen = new PowerModeScreen(sdk);
                        pushScreen(powerModeScreen);
                    } else {
                        PowerModeTokenScreen tokenScreen = new PowerModeTokenScreen(sdk);
                        pushScreen(tokenScreen);
                    }
                } catch (Exception ex) {
                    AbbiLog.error(ex.getMessage());
                }
            }
        });

        showStyledDialogWithTextColor(builder, "Oops! something went wrong.", "Guidely couldn't connect your app to the console. \n" +
                "Please check your app settings and internet connection.", Color.parseColor("#f0a7c0"));
    }

    @Override
    public void register() {
        super.register();

        // The bubble stays hidden for the duration of integration.
        sendMessage(BubbleStateFactory.createHidden());

        // The loader removal, campaign dismissal and integration start are posted to the main
        // looper, so they run on the UI thread after register returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {

                    removeLoaderFragment();
                    dismissAllCampaigns();
                    integrateApp();

                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });
    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
