/*
 * Listens on EventBus2 for the app-foreground event and, when the app comes to the foreground
 * while StateManager reports active, reads the stored power-mode token and passes it to
 * PromotionService's who-am-I check. A successful check posts BUS_KEY_TOKEN_EXPIRED on the bus; a
 * failed one only logs.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONObject;

public class PowerModeTokenChecker implements EventBus2.EventBusListener {

    /**
     * Registration happens in the constructor, so creating an instance is enough to start
     * receiving events.
     */
    public PowerModeTokenChecker() {
        // SET THE LISTENER TO THE BUS
        EventBus2.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }


    private void verifyToken(final String token) {
        PromotionService service = new PromotionService();
        service.checkWhoAmI(new PromotionService.WhoAmICallback() {
            @Override
            public void onFailure() {
                AbbiLog.debug("Token is alive!");
            }

            @Override
            public void onSuccess() {
                EventBus2.getInstance().post("BUS_KEY_TOKEN_EXPIRED", null);
            }
        }, token);
    }

    @Override
    public void onBusEvent(String key, Bundle data) {

        if ("walkme.sdk.IS_APP_FOREGROUND".equals(key)) {
            try {
                // data is read without a null check; a null bundle throws here and is caught and
                // logged below, as is any failure reading the stored token.
                if (data.getBoolean("walkme.sdk.IS_APP_FOREGROUND") && StateManager.getInstance().isActive()){

                    PersistentStore secureStorage = PersistentStore.getInstance();

                    JSONObject tokenResult = secureStorage.readJson("POWER_MODE_TOKEN");
                    if (tokenResult != null) {
                        String token = tokenResult.optString("token");
                        verifyToken(token);
                    }
                }

            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }
    }
}
