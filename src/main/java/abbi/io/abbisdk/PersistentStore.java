/*
 * Stores encrypted strings and JSON under the SDK preferences file in Storage, through one shared
 * instance. Writes encrypt with EventEncryptor before putDefaultValue, and reads decrypt what
 * getDefaultValue returns, then optionally parse it as JSON. Reads and writes of three promotion
 * and translation keys are skipped when the current config disables promo caching, while deletes
 * always run. Every failure is logged and turned into a null result or a no-op rather than thrown.
 */
package abbi.io.abbisdk;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class PersistentStore {

    private static PersistentStore instance;
    private EventEncryptor cipher;
    private PersistentStore() {
        // The cipher is created once, with the activity that is current at first use or else the
        // application context.
        cipher = new EventEncryptor(getContext());
    };

    public static synchronized PersistentStore getInstance() {
        if (instance == null) {
            instance = new PersistentStore();
        }
        return instance;
    }

    private Context getContext() {
        Context context = AppInspector.getInstance().getCurrentActivity();
        return context != null ? context : ABBI.getApp().getApplicationContext() ;
    }

    private String readSecured(String key) {
        String java = null;
        try {
            // Any failure, including a missing value or a failed decrypt, is caught below and
            // yields null.
            java = cipher.decrypt((String) Storage.getInstance().getDefaultValue(Storage.sdkPrefsName, key));
        } catch (Exception e) {
            AbbiLog.error("get secured string " + key + " " + e.getLocalizedMessage());
        }
        return java;
    }

    public JSONObject readJson(String key) {
        JSONObject json = null;
        try {
            // Since && binds tighter than ||, the read is skipped only when a config exists, promo
            // caching is disabled, and the key is one of the three listed; without a config, every
            // key is read.
            if (AppInspector.getInstance().getConfig() == null || !AppInspector.getInstance().getConfig().isDisablePromoCaching() || !key.equals("PROMOTION_CONTENT") && !key.equals("PROMOTION_DATA") && !key.equals("TRANSLATION_DATA")) {
                String data = readSecured(key);
                if (data != null) {
                    // Malformed decrypted text throws here and is caught, so the caller gets null
                    // just as for a missing key.
                    json = JSONObjectInstrumentation.init(data);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("getJsonFromFile " + e.getMessage());
        }
        return json;
    }

    public void saveSecured(String key, String data) {
        try {
            // Uses the same gate as readJson, so a disabled promo key is neither saved nor read
            // back while the setting is on.
            if (AppInspector.getInstance().getConfig() == null || !AppInspector.getInstance().getConfig().isDisablePromoCaching() || !key.equals("PROMOTION_CONTENT") && !key.equals("PROMOTION_DATA") && !key.equals("TRANSLATION_DATA")) {
                Storage.getInstance().putDefaultValue(Storage.sdkPrefsName, key, cipher.encrypt(data));
            }
        } catch (Exception e) {
            AbbiLog.error("save secured string " + key + e.getLocalizedMessage());
        }
    }

    public void deleteSecured(String key) {
        try {
            // The remove is not gated by the promo-caching setting, so it clears a key even when
            // saving it is disabled.
            Storage.getInstance().removeStringValue(Storage.sdkPrefsName, key);
        } catch (Exception e) {
            AbbiLog.error("delete secured string " + key + e.getLocalizedMessage());
        }
    }
}
