/*
 * Runs the power mode sign-in flow on top of WalkMeBaseFragment. register opens a credentials
 * dialog, and its submission posts login params through PromotionService. handleLoginResponse then
 * either completes the login through routeToIntegration, or stores a session id and asks for an
 * MFA code, which loadPromotionByCode sends. Failures show dialogs that loop back to the
 * credentials dialog or the MFA dialog. sdk settings carry state between steps: buildLoginParams
 * sets the device id that buildCodeParams reads, and saveLinkedPromotion sets the session id that
 * loadPromotionByCode sends.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class PowerModeLogin extends WalkMeBaseFragment {


    public PowerModeLogin(final SdkSession sdk) {
        super(sdk);
    }

    /**
     * Starts from the UserData JSON and adds the credentials and the encoded identity. Any
     * exception returns null rather than a partial object, and submitCredentials passes that null
     * on unchanged.
     */
    private JSONObject buildLoginParams(final String aUsername,final String aPassword){
        JSONObject jsonObj = UserData.getInstance().toJson();
        try {
            String abbiKey = ActivityHelper.encodeIdentity();
            AppDefinition con = AppInspector.getInstance().getConfig();

            // Stores the identity as the device id, which buildCodeParams later sends as
            // x-abbi-key, so an MFA request follows a credential login.
            sdk.getSettings().setDeviceId(abbiKey);
            jsonObj.put("username", aUsername);
            // Only password version "2" sends a SHA-512 digest. Any other version sends the text
            // as typed, and the version is sent alongside it.
            String password = con.getPasswordVersion().equals("2")?ActivityHelper.sha512(aPassword):aPassword;

            jsonObj.put("password", password);
            jsonObj.put("password_version", con.getPasswordVersion());
            jsonObj.put("system_name", "Android");
            jsonObj.put("x-abbi-key", abbiKey);
        }catch (Exception e){
            AbbiLog.debug("parsing error. message: %s",e.getMessage());
            jsonObj = null;
        }

        return jsonObj;
    }



    /**
     * Shows the credentials dialog, prefilled with the username that submitCredentials last
     * stored, and wires its buttons to callback.
     */
    private void showLoginDialog(final DialogFactory.LoginCallback callback) {
        final String preFilledUser = Storage.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME");
        final EditText uname = DialogFactory.createEditText(preFilledUser, "Username", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText pwd = DialogFactory.createEditText(null, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = DialogFactory.createLoginDialog(uname, pwd);
        final AlertDialog alertLoginDialog = builder.create();
        alertLoginDialog.setCanceledOnTouchOutside(false);
        // AlertDialog buttons exist only after show(), so the getButton calls below must come
        // after this line.
        alertLoginDialog.show();

        styleDialog(alertLoginDialog);

        final Button btnLogin = alertLoginDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        //style disabled button
        btnLogin.setTextColor(Color.parseColor(ThemeColors.grayColorMedium));
        btnLogin.setEnabled(false);
        // The button's own listener replaces the builder's click handling, so the dialog is
        // dismissed here explicitly before the typed values reach the callback.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertLoginDialog.dismiss();
                dismissAllCampaigns();
                callback.onLogin(uname.getText().toString(), pwd.getText().toString());
            }
        });
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A single watcher on both fields rechecks both texts on every edit. Login is
                // enabled only while neither field is empty, and whitespace counts as filled.
                if (!uname.getText().toString().equals("") && !pwd.getText().toString().equals("")) {
                  btnLogin.setEnabled(true);
                    btnLogin.setTextColor(Color.parseColor(ThemeColors.primaryColor));
                } else {
                    btnLogin.setEnabled(false);
                    btnLogin.setTextColor(Color.parseColor(ThemeColors.grayColorMedium));
                }
            }
        };
        uname.addTextChangedListener(textWatcher);
        pwd.addTextChangedListener(textWatcher);

        Button btnCancel = alertLoginDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setTextColor(Color.parseColor(ThemeColors.secondaryTextColor));
        // Logs a pm_action event with origin login, then calls onCancel. If building or sending
        // the event throws, the error is only logged and cancellation still happens.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    JSONObject json = new JSONObject();
                    json.put("action","cancel_pm_menu");
                    json.put("origin","login");
                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action",sdk,json);
                }catch (Exception e){
                    AbbiLog.error(e.getMessage());
                }
                callback.onCancel();
                alertLoginDialog.dismiss();
            }
        });

    }

    /**
     * The OK button reopens the MFA dialog rather than the credentials dialog. An empty reason
     * falls back to a generic message, and aReason must not be null.
     */
    private void showLoginFailedThenMfa(String aReason) {

        Activity activity = AppInspector.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeColors.dialogTheme);
        builder.setTitle("Failed to Login");
        if (aReason.isEmpty())
            builder.setMessage("Please try again");
        else
            builder.setMessage(aReason);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showMfaDialog();
            }
        });

        // The dialog is built on the caller's thread but shown through the main looper.
        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * The username is stored before the request, so it prefills the next dialog even when the
     * login fails.
     */
    private void submitCredentials(String a_uname, String a_pwd, PromotionService.CaptureCallback aCallback) {
        Storage.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_USERNAME", a_uname);

        PromotionService promotionService = new PromotionService();
        addLoaderFragment();
        JSONObject params = buildLoginParams(a_uname,a_pwd);

        // The third argument is null here, while loadPromotionByCode passes the session id saved
        // by saveLinkedPromotion.
        promotionService.powerModeLogin(params, aCallback,null);
    }

    /**
     * Stamps login_time, then runs handleLinkedPromotions unless user.sdk.is_integrated is false,
     * in which case it pushes an IntegrationScreen for integration_url. A missing sdk object
     * counts as integrated. A missing user object throws, and the catch also falls back to
     * handleLinkedPromotions.
     */
    private void routeToIntegration(final JSONObject promotion)
    {
        try{
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_start",sdk,null);
            promotion.put("login_time",System.currentTimeMillis());
            boolean isWhitelisted = true;
            JSONObject user = promotion.optJSONObject("user");
            JSONObject sdkObj = user.optJSONObject("sdk");
            if(sdkObj != null){
                isWhitelisted = sdkObj.optBoolean("is_integrated",isWhitelisted);
            }
            if(isWhitelisted)
                handleLinkedPromotions(promotion);
            else {
                String redirect = sdkObj.optString("integration_url");
                IntegrationScreen screen = new IntegrationScreen(sdk,redirect,promotion);
                pushScreen(screen);
            }
        }catch (Exception e){
            handleLinkedPromotions(promotion);
            AbbiLog.error(e.getMessage());
        }

    }

    /**
     * Sends the MFA code with the stored session id, and does nothing when sdk is null. On failure
     * it removes the loader and offers another MFA attempt.
     */
    private void loadPromotionByCode(final int codeNumber){
        if(sdk != null){
            PromotionService promotionService = new PromotionService();
            JSONObject params = buildCodeParams(codeNumber);
            String uid = sdk.getSettings().getSessionId();
            promotionService.powerModeLogin(params,new PromotionService.CaptureCallback() {
                @Override
                public void onFailure(Error error) {
                    removeLoaderFragment();
                    AbbiLog.debug("content promotion of id returned empty.");
                    showLoginFailedThenMfa(error.getMessage());
                }

                @Override
                public void onSuccess(JSONObject response) {
                    routeToIntegration(response);
                }
            },uid);
        }
    }

    /**
     * Works like showLoginFailedThenMfa, except that OK restarts the credential login.
     */
    private void showLoginFailedThenRetry(String aReason) {

        Activity activity = AppInspector.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeColors.dialogTheme);
        builder.setTitle("Failed to Login");
        if (aReason.isEmpty())
            builder.setMessage("Please try again");
        else
            builder.setMessage(aReason);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                startLogin();
            }
        });

        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * Returns null if any put fails, like buildLoginParams.
     */
    private JSONObject buildCodeParams(final int codeNumber){
        JSONObject jsonObj = UserData.getInstance().toJson();
        try {
            jsonObj.put("code",codeNumber);
            jsonObj.put("x-abbi-key", sdk.getSettings().getDeviceId());
        }catch (Exception e){
            AbbiLog.debug("parsing error. message: %s",e.getMessage());
            jsonObj = null;
        }

        return jsonObj;
    }

    /**
     * A response whose mfa field contains "MFA" needs a second factor. Any other non-null response
     * counts as a completed login.
     */
    private void handleLoginResponse(JSONObject response){
        try{
            if(response != null){
                String mfaResponse = response.optString("mfa");
                if((mfaResponse != null) && mfaResponse.contains("MFA")){
                    saveLinkedPromotion(response);
                }else{
                    routeToIntegration(response);
                }
            }
        }catch (Exception e){
            AbbiLog.error("===ERR handleLoginSuccessful "+e.getLocalizedMessage());
        }

    }

    private void saveLinkedPromotion(JSONObject response){
        try{
            String b64EncodedJson = response.optString("b64");
            // The b64 field is decoded as UTF-8 text and stored as the session id for the MFA
            // request.
            byte[] data = Base64.decode(b64EncodedJson.getBytes(), Base64.DEFAULT);
            String decodedJson = new String(data, "UTF-8");
            this.sdk.getSettings().setSessionId(decodedJson);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // Posted to the main looper because this runs from the login request's success
            // callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMfaDialog();
                }
            });

        }catch (Exception e){
            AbbiLog.debug("===ERR handleLinkedPromotions add linked promotion "+e.getLocalizedMessage(), PromotionManager2.class.getName(),Log.ERROR);
        }

    }

    /**
     * Called from register and from the retry dialog. Request failures are moved to the main
     * thread before the loader is removed.
     */
    private void startLogin() {
        showLoginDialog(new DialogFactory.LoginCallback() {
            @Override
            public void onLogin(String a_uname, String a_passwd) {
                dismissAllCampaigns();
                submitCredentials(a_uname, a_passwd, new PromotionService.CaptureCallback() {
                    @Override
                    public void onFailure(final Error error) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AbbiLog.debug("login onLoginErrorResponse");
                                removeLoaderFragment();
                                showLoginFailedThenRetry(error.getMessage());
                            }
                        });

                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        AbbiLog.debug("login onLoginSuccessfulResponse");
                        handleLoginResponse(response);
                    }
                });

            }

            @Override
            public void onCancel() {
                //back to power mode main screen
                pushScreen(new PowerModeTokenScreen(sdk));
            }
        });
    }

    /**
     * Builds a dialog with a prompt and a numeric field tinted with the theme's primary colour.
     */
    private void showMfaDialog(){
        Activity activity = AppInspector.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeColors.dialogTheme);

        builder.setTitle("Multi Factor Authentication");
        LinearLayout mfaLinearLayout = new LinearLayout(activity);
        int dp24 = ViewUtils.dpToPx(24);
        mfaLinearLayout.setPadding(dp24,0,dp24, ViewUtils.dpToPx(8));
        mfaLinearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(activity);
        textView.setTextSize(15);
        textView.setLineSpacing(1,1);
        textView.setText("Enter the 6-digit MFA code from your Google Authenticator");
        LinearLayout textLayout = new LinearLayout(activity);
        textLayout.setPadding(4,20,0,20);
        textLayout.addView(textView);
        mfaLinearLayout.addView(textLayout);
        final EditText codeField = new EditText(activity);
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        mfaLinearLayout.addView(codeField);
        ViewUtils.tintBackground(codeField,Color.GRAY);
        codeField.getBackground().mutate().setColorFilter(Color.parseColor(ThemeColors.primaryColor), PorterDuff.Mode.SRC_ATOP);

        builder.setView(mfaLinearLayout);

        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With an empty field, no request is sent. A value above the int range, such as
                // 9999999999, fails parseInt and leads to the failure dialog with the generic
                // message and then back to MFA.
                if (!codeField.getText().toString().isEmpty()) {
                    int codeNumber;
                    try {
                        codeNumber = Integer.parseInt(codeField.getText().toString());
                    } catch (NumberFormatException e) {
                        AbbiLog.error(e.getMessage());
                        dialog.dismiss();
                        showLoginFailedThenMfa("");
                        return;
                    }
                    // The code is sent as an int, so leading zeros are dropped: 012345 goes out as
                    // 12345.
                    loadPromotionByCode(codeNumber);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    JSONObject json = new JSONObject();
                    json.put("action","cancel_pm_menu");
                    json.put("origin","mfa_login");
                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action",sdk,json);
                }catch (Exception e){
                    AbbiLog.error(e.getMessage());
                }
                // Removes any loader still showing from the credential request before returning to
                // the token screen.
                removeLoaderFragment();
                dialog.dismiss();
                //back to power mode main screen
                pushScreen(new PowerModeTokenScreen(sdk));

            }
        });

        showStyledDialog(builder);
    }


    @Override
    public void register() {
        super.register();

        // Registering the fragment opens the credentials dialog at once.
        startLogin();

    }

    @Override
    public void unregister() {

        super.unregister();
    }
}
