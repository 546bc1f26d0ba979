/*
 * Decides what power mode does with a stored session when this screen registers. If saved
 * simulation data exists under either storage key, it pushes SimulateHandler. Otherwise it checks
 * the stored token with checkWhoAmI, using this screen as the callback. onSuccess destroys the
 * bubble and clears the stored token, and onFailure passes the stored token to
 * handleLinkedPromotions. A long press pushes PowerModeLogin.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import org.json.JSONObject;

public class PowerModeTokenScreen extends WalkMeBaseFragment implements PromotionService.WhoAmICallback, LongPressDetector.LongPressListener {


    /**
     * Receives every dispatched touch event and calls onLongPress when it detects a long press.
     */
    private LongPressDetector touchHandler = new LongPressDetector(this);


    public PowerModeTokenScreen(SdkSession mSdk) {
        super(mSdk);
    }


    @Override
    public void register() {
        super.register();

        try {
            if (sdk != null) {
                Object promotions = Storage.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                Object goalIds = Storage.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");

                // The token check runs only when both simulation keys are absent; either one being
                // present resumes simulation instead.
                if (promotions == null && goalIds == null) {
                    fetchSessionToken(this);
                } else {
                    SimulateHandler simulateHandler = new SimulateHandler(sdk);
                    pushScreen(simulateHandler);
                }
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }
    }

    private void fetchSessionToken(PromotionService.WhoAmICallback callback) {

        if (sdk != null) {

            JSONObject storage = sdk.getSettings().getStoredToken();
            if (storage != null) {
                PromotionService promotionService = new PromotionService();
                promotionService.checkWhoAmI(callback, storage.optString("token"));

            } else {
                // With no stored token, the success path runs directly: the bubble is destroyed
                // and the stored token cleared.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent event) {
        touchHandler.dispatchTouch(event);
    }

    @Override
    public void onFailure() {

        if (sdk != null) {
            // The stored token object is passed to handleLinkedPromotions as the configuration.
            handleLinkedPromotions(sdk.getSettings().getStoredToken());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onSuccess() {

        if (sdk != null) {
            sdk.destroyBubble();
            sdk.getSettings().clearStoredToken();
        }
    }

    @Override
    public void onLongPress() {
        PowerModeLogin powerModeLogin = new PowerModeLogin(sdk);
        pushScreen(powerModeLogin);
    }
}
