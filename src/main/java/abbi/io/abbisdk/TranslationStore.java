/*
 * Holds one map from translation keys to strings and resolves text fields that refer to those
 * keys. loadTranslations merges a flat JSON object into the map. translate reads
 * source[target].key and looks that key up, returning null whenever any step is missing.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TranslationStore {
    private Map translations;
    private static volatile TranslationStore instance = null;
    public TranslationStore() {
        this.translations = new HashMap();
    }

    /**
     * The shared instance is created on first call and reused afterwards; the constructor is
     * public, so separate instances are possible too.
     */
    public static TranslationStore getInstance() {
        if (instance == null) {
            instance = new TranslationStore();
        }
        return instance;
    }

    private String lookup(String key) {
        // An empty or null key, or one never loaded, yields null rather than an exception.
        if (!TextUtils.isEmpty(key) && translations != null && translations.containsKey(key)) {
            return (String) translations.get(key);
        }
        return null;
    }

    public String translate(JSONObject source, String target) {
        String result = null;
        try {
            if (source != null) {
                JSONObject item = source.optJSONObject(target);
                if (item != null) {
                    // optString returns "" when "key" is absent, which lookup treats as no match;
                    // e.g. source {"title":{"key":"k1"}} with k1→"Hola" makes translate(source,
                    // "title") return "Hola".
                    String key = item.optString("key");
                    result = lookup(key);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to translate" + e.getMessage());
        }
        return result;
    }

    public void loadTranslations(JSONObject data) {
        try {
            Iterator<String> translationKeys = data.keys();
            while(translationKeys.hasNext()) {
                String key = translationKeys.next();
                // Non-string values are stored in their string form, and a key loaded again
                // overwrites its earlier value while other keys remain.
                String value = data.optString(key);
                this.translations.put(key, value);
            }
        } catch (Exception e) {
            // A null data object throws on keys() and lands here, leaving the map unchanged.
            AbbiLog.error("Failed to create Language Map" + e.getMessage());
        }
    }
}
