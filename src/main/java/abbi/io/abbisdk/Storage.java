/*
 * Keeps the SDK's settings and per-user promotion state in Android SharedPreferences through a
 * lazily created singleton. Data is stored two levels deep: a preferences file (named by the
 * current user id, or the shared default file) holds string entries keyed by a sub-key, and each
 * entry is a serialized JSON object whose own keys hold the values. The constructor opens the
 * default file, runs a one-time migration of older files, resolves the user id, and then loads
 * promotion statuses, impression counts and session counters into in-memory maps. Each mutator
 * updates its map and then rewrites the matching JSON entry, so memory and storage stay in step.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Storage {
    /**
     * Besides naming preferences files, these names are used as sub-keys inside the user and
     * default files, for example sdkPrefsName in putMap and getGoalNames.
     */
    public static String appPrefsName = "io.abbi.app";
    public static String sdkPrefsName = "io.abbi.abbisdk";
    public static String defaultPrefsName = "io.abbi.abbisdk.default";
    @SuppressLint("StaticFieldLeak")
    private static Storage instance;
    /**
     * Set from getInstance to the application context, so the singleton does not hold on to an
     * activity.
     */
    private Context context;
    /**
     * Names the preferences file that holds the per-user data. initUserId picks it by priority,
     * and setUserId or clearSimulateData can change it.
     */
    private String currentUserId;

    /**
     * Static but reassigned by each constructor run, so a rebuilt instance after setUserId reopens
     * the same default file.
     */
    private static SharedPreferences defaultPrefs;

    /**
     * In-memory copies keyed by promotion id. Each is loaded once at construction from the user
     * file and written back in full by putMap after every change.
     */
    private HashMap<Long, PromotionStatus> promotionStatuses;
    private HashMap<Long, Integer> promotionImpressions;
    private HashMap<Long, Integer> sessionCounters;

    private Storage(Context context) {
        this.context = context;
        promotionStatuses = new HashMap<>();
        promotionImpressions = new HashMap<>();
        sessionCounters = new HashMap<>();
        // The order matters: defaultPrefs must exist before migrateOldPrefs checks it, migration
        // must run before initUserId so a migrated uuid or simulate id is found, and the user id
        // must be known before the loaders read that user's file.
        defaultPrefs = ABBI.getApp().getSharedPreferences(defaultPrefsName, 0);
        migrateOldPrefs();
        initUserId();
        loadPromotionStatuses();
        loadImpressions();
        loadSessionCounters();
    }

    /**
     * Synchronized so concurrent first calls build a single instance. setUserId may set instance
     * to null, and the next call then builds a new one that re-reads the user id.
     */
    public static synchronized Storage getInstance() {
        if (instance == null) {
            instance = new Storage(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when the sub-key is missing, when the key is absent or has an empty string
     * form, or on any exception. Otherwise it returns the raw JSON value, which may be a String,
     * number, Boolean or nested object.
     */
    private Object getObject(String spName, String subKey, String key) {
        Object obj = null;
        try {
            JSONObject json = getJsonObject(spName, subKey);
            if (json != null && !TextUtils.isEmpty(json.optString(key))) {
                obj = json.opt(key);
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to get object : %s : %s , %s ", subKey, key, e.getMessage()));
        }
        return obj;

    }

    /**
     * Copies only String entries and drops other types. Every entry written by putObject and
     * putMap is a JSON string, so all of this class's nested data is carried over. commit is
     * synchronous, so the copy is on disk before setUserId switches users.
     */
    private void copyStringPrefs(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor ed = to.edit();
        Map<String, ?> allEntries = from.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object object = entry.getValue();
            String key = entry.getKey();
            if (object instanceof String) {
                ed.putString(key, (String) object);
            }
        }
        ed.commit();
    }

    /**
     * Read-modify-write on one sub-key: it loads the existing JSON object (or starts an empty
     * one), sets the key, and stores the whole object back as a string with an asynchronous apply.
     * In org.json, putting a null value removes the key, which removeStringValue and
     * clearGoalNames depend on.
     */
    private void putObject(String spName, String subKey, String key, Object objectToWrite) {
        try {
            JSONObject json;
            if (getJsonObject(spName, subKey) != null) {
                json = getJsonObject(spName, subKey);
            } else {
                json = new JSONObject();
            }
            SharedPreferences sp = context.getSharedPreferences(spName, 0);
            json.put(key, objectToWrite);
            sp.edit().putString(subKey, json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString()).apply();
        } catch (Exception e) {
            AbbiLog.error("something went wrong. spName: %s. key: %s. value: %s error: %s", subKey, key, objectToWrite, e.getMessage());
        }
    }

    /**
     * Same lookup as getObject, but it always returns the value's string form, and null instead of
     * an empty string.
     */
    private String getStringValue(String spName, String subKey, String key) {
        String str = null;
        try {
            JSONObject json = getJsonObject(spName, subKey);
            if (json != null && !TextUtils.isEmpty(json.optString(key))) {
                str = json.optString(key);
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to get String : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return str;

    }

    /**
     * Reads a nested object stored as a JSON string under a key inside the user file's
     * sdkPrefsName entry, which is the layout putMap writes. It returns null if the entry or key
     * is missing, empty or unparseable.
     */
    private JSONObject loadJsonObject(String key) {
        JSONObject promos = null;
        try {
            JSONObject sessionUser = getJsonObject(currentUserId, sdkPrefsName);
            if (sessionUser != null) {
                String json = sessionUser.optString(key, "");
                if (!TextUtils.isEmpty(json)) {
                    promos = JSONObjectInstrumentation.init(json);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
        return promos;
    }

    /**
     * Returns null only when the file has no such sub-key. A non-string entry, or one that fails
     * to parse, gives an empty JSONObject, because the exception leaves the initial empty object
     * in place. Callers therefore treat null as absent and empty as present.
     */
    private JSONObject getJsonObject(String spName, String subKey) {
        JSONObject json = new JSONObject();
        try {
            SharedPreferences sp = context.getSharedPreferences(spName, 0);
            if (!sp.contains(subKey)) {
                return null;
            }
            Object object = sp.getAll().get(subKey);
            if (object instanceof String) {
                json = JSONObjectInstrumentation.init((String) object);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return json;
    }

    /**
     * Runs only while the default file is empty. Because it writes "uuid" there first, it normally
     * runs once per install.
     */
    private void migrateOldPrefs() {
        try {
            if (defaultPrefs.getAll().isEmpty()) {
                // Reuses the old app user id if one exists, otherwise makes "default_" plus a
                // random UUID. This becomes the user file that putValue below writes into.
                currentUserId = ABBI.getApp().getSharedPreferences("WalkMeUser", 0)
                        .getString("APP_USER_ID", "default_" + UUID.randomUUID().toString());
                SharedPreferences.Editor ed = defaultPrefs.edit();
                ed.putString("uuid", currentUserId);
                ed.apply();
                String old_user_id = "WalkMeUser";
                String old_sdk_prefs_name = sdkPrefsName;
                String walkme_data_def = AppDefinition.PREFS_NAME;
                String old_app_prefs = appPrefsName;
                String old_key_reminder_action = "APP_URL_REDIRECT_GDPR";
                String old_reminder_date = "ABBI_SDK_PROMOS_SEEN_TIMESTAMP";
                String old_sdk_resources_pref_name = ResourceCache.PREFS_NAME;
                String old_offline_prefs_name = "OFFLINE_MODE_SP_NAME";
                String promotions_from_pm = appPrefsName + ".fonts.cache";
                String assets_cache_from_pm = appPrefsName + ".assets.cache";
                String events_prefs_name = OfflineEventStore.PREFS_NAME;
                ArrayList<String> keys = new ArrayList<>(Arrays.asList(old_sdk_prefs_name, old_user_id, old_sdk_resources_pref_name, old_app_prefs, old_key_reminder_action, old_reminder_date, walkme_data_def, old_offline_prefs_name, promotions_from_pm, assets_cache_from_pm, events_prefs_name));
                ArrayList<String> oldKeys = new ArrayList<>(Arrays.asList("POWER_MODE_SIMULATE_PROMOTIONS", "POWER_MODE_SIMULATE_GOALS_IDS", "POWER_MODE_SIMULATE_GOALS_NAMES", "POWER_MODE_SIMULATE_DEVICE_ID", "debug_from_pm", "POWER_MODE_USERNAME"));
                ArrayList<String> defaultKeys = new ArrayList<>(Arrays.asList("APP_DEF", "PROMOTION_DATA", "PROMOTION_CONTENT", "POWER_MODE_TOKEN"));
                // Each old file's entries are rewritten as keys inside a sub-key named after that
                // file. For example, an old "WalkMeUser" entry POWER_MODE_USERNAME goes to the
                // default file under sub-key "WalkMeUser", while other entries go to the current
                // user's file.
                for (String key : keys) {
                    Map<String, ?> map = getAllEntries(key);
                    if (map == null || map.isEmpty()) {
                        continue;
                    } else {
                        for (String innerKey : map.keySet()) {
                            // Power-mode entries of the old user file, and app-definition,
                            // promotion and token entries of the old sdk file, go to the shared
                            // default file, so they are not tied to one user id.
                            if ((key.equals(old_user_id) && oldKeys.contains(innerKey)) || (key.equals(sdkPrefsName) && defaultKeys.contains(innerKey))) {
                                putDefaultValue(key, innerKey, map.get(innerKey));
                            } else {
                                putValue(key, innerKey, map.get(innerKey));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to copy old sp to new sp " + e.getMessage());
        }
    }

    //Init or restore user id
    private void initUserId() {
        // Priority: a simulate device id, then an explicit userId, then the stored uuid, then a
        // new random uuid that is saved so later launches reuse it.
        if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
            currentUserId = getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } else if (defaultPrefs.contains("userId")) {
            currentUserId = defaultPrefs.getString("userId", "");
        } else if (defaultPrefs.contains("uuid")) {
            currentUserId = defaultPrefs.getString("uuid", "");
        } else {
            SharedPreferences.Editor ed = defaultPrefs.edit();
            currentUserId = "default_" + UUID.randomUUID().toString();
            ed.putString("uuid", currentUserId);
            ed.apply();
        }
    }

    /**
     * Only Integer values are kept. A key that is not numeric throws in Long.valueOf, which ends
     * the loop, though entries already put stay in the map.
     */
    private void loadImpressions() {
        try {
            JSONObject impressionsObject = loadJsonObject("ABBI_SDK_PROMOTIONS_IMPRESSION");
            if (impressionsObject != null) {
                Iterator<String> keys = impressionsObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (impressionsObject.opt(key) instanceof Integer) {
                        promotionImpressions.put(Long.valueOf(key), (Integer) impressionsObject.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Mirrors loadImpressions for the session counters: same key handling, and same stop on a
     * non-numeric key.
     */
    private void loadSessionCounters() {
        try {
            JSONObject sessionCountersJson = loadJsonObject("ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");
            if (sessionCountersJson != null) {

                Iterator<String> keys = sessionCountersJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (sessionCountersJson.opt(key) instanceof Integer) {
                        sessionCounters.put(Long.valueOf(key), (Integer) sessionCountersJson.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Counts start at 0 through getImpressionCount. For example, promo 5 at 2 becomes 3 and is
     * stored as {"5":3} under ABBI_SDK_PROMOTIONS_IMPRESSION.
     */
    public void recordImpression(Long promoId) {
        int count = getImpressionCount(promoId);
        promotionImpressions.put(promoId, count + 1);
        putMap(currentUserId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", promotionImpressions);
    }

    public void updatePromotionStatus(Long promotionId, String status) {
        PromotionStatus promoStatus = new PromotionStatus();
        promoStatus.setStatus(status);
        if (status.equals("abbi://maybe")) {
            promoStatus.setTimestamp(PeriodUtils.computeNextEligibleTime());
        } else {
            promoStatus.setTimestamp(new Date().getTime());
        }
        // Restarts this promotion's session count at 0 and persists it before the status itself is
        // stored.
        resetSessionCounter(promotionId);
        promotionStatuses.put(promotionId, promoStatus);
        AbbiLog.debug("Shared Preferences key updated promotionId: " + promotionId + " promoStatus : " + promoStatus);
        putMap(currentUserId, sdkPrefsName, "ABBI_SDK_PROMOS", promotionStatuses);
    }

    /**
     * Does nothing while a simulate device id is set, or if the id is empty or equals the current
     * one.
     */
    public void setUserId(String userId) {
        try {
            if (TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID")) && !TextUtils.isEmpty(userId) && !userId.equals(currentUserId)) {
                AbbiLog.debug("set new user id " + userId);
                SharedPreferences.Editor ed = defaultPrefs.edit();
                String oldUserId = defaultPrefs.getString("userId", "");
                ed.putString("userId", userId);
                ed.apply();
                // On the first explicit id, the anonymous user's data is copied to the new id's
                // file and the in-memory maps are kept. If an explicit id already existed, the
                // singleton is dropped and the SDK reinitialized, so the constructor reloads state
                // for the new id.
                if (TextUtils.isEmpty(oldUserId)) {
                    copyStringPrefs(ABBI.getApp().getSharedPreferences(currentUserId, 0), ABBI.getApp().getSharedPreferences(userId, 0));
                    currentUserId = userId;
                } else {
                    instance = null;
                    ABBI.reinitialize(false);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Removes a whole sub-key entry, not a key inside it. A null spName targets the current user's
     * file.
     */
    public void removeValue(String spName, String key) {
        try {
            if (spName == null) {
                spName = currentUserId;
            }
            SharedPreferences sp = context.getSharedPreferences(spName, 0);
            SharedPreferences.Editor ed = sp.edit();
            ed.remove(key);
            ed.commit();
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }
    /**
     * Writes into the current user's file. Compare putDefaultValue, which writes into the shared
     * default file.
     */
    public void putValue(String subKey, String key, Object objectToWrite) {
        putObject(currentUserId, subKey, key, objectToWrite);
    }

    /**
     * Merges into the existing nested object rather than replacing it: keys already stored but
     * absent from objectToWrite are kept. The nested object is stored as a JSON string inside the
     * sub-key's JSON, itself stored as a string.
     */
    public void putMap(String spName, String subKey, String key, HashMap objectToWrite) {
        try {
            JSONObject json;
            if (getJsonObject(spName, subKey) != null) {
                json = getJsonObject(spName, subKey);
            } else {
                json = new JSONObject();
            }
            JSONObject objectToSave;
            if (json.opt(key) != null) {
                objectToSave = JSONObjectInstrumentation.init(json.opt(key).toString());
            } else {
                objectToSave = new JSONObject();
            }
            SharedPreferences sp = context.getSharedPreferences(spName, 0);
            SharedPreferences.Editor ed = sp.edit();
            if (objectToWrite != null) {
                // Promotion statuses are stored as their own JSON strings, which is why
                // loadPromotionStatuses only accepts String values and parses each one.
                if (key.equals("ABBI_SDK_PROMOS")) {
                    for (Object promo : objectToWrite.keySet()) {
                        if (objectToWrite.get(promo) instanceof PromotionStatus) {
                            String promoKey = promo.toString();
                            JSONObject promoStatus = ((PromotionStatus) objectToWrite.get(promo)).toJson();
                            objectToSave.put(promoKey, promoStatus instanceof JSONObject ? JSONObjectInstrumentation.toString(promoStatus) : promoStatus.toString());
                        }
                    }
                } else {
                    for (Object promo : objectToWrite.keySet()) {
                        objectToSave.put(promo.toString(), objectToWrite.get(promo));
                    }
                }

                json.put(key, objectToSave instanceof JSONObject ? JSONObjectInstrumentation.toString(objectToSave) : objectToSave.toString());
                ed.putString(subKey, json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString());
            } else {
                // A null map removes the key, since org.json drops names set to null.
                json.put(key, null);
                ed.putString(subKey, json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString());
            }
            ed.apply();
        } catch (Exception e) {
            AbbiLog.error(" key: " + key + " spKey: "+ subKey + " objectToWrite: " + objectToWrite + e.getMessage());
        }
    }

    /**
     * putValue already catches its own errors, so this catch only covers failures outside it.
     */
    public void setAppInBackground(boolean background) {
        try {
            putValue(sdkPrefsName, "APP_IN_BACKGROUND", background);
        } catch (Exception e) {
            AbbiLog.error("Failed to write data to shared preferences");

        }
    }

    public Object getValue(String subKey, String key) {
        return getObject(currentUserId, subKey, key);
    }

    /**
     * Returns only the explicitly set id, "" if none, not the uuid or simulate id that
     * currentUserId may hold.
     */
    public String getUserId() {
        return defaultPrefs.getString("userId", "");
    }

    /**
     * Returns the file's entries as stored, including the nested JSON strings, or null on error.
     * Used by the migration to read old files.
     */
    public Map<String, ?> getAllEntries(String spName) {
        Map<String, ?> allEntries = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(spName, 0);
            if (sp != null) {
                allEntries = sp.getAll();
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return allEntries;
    }

    public void resetSessionCounter(Long promotionId) {
        sessionCounters.put(promotionId, 0);
        putMap(currentUserId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public void putDefaultValue(String subKey, String key, Object objectToWrite) {
        putObject(Storage.defaultPrefsName, subKey, key, objectToWrite);
    }

    public Object getDefaultValue(String subKey, String key) {
        return getObject(Storage.defaultPrefsName, subKey, key);
    }

    /**
     * Returns null when the promotion has no recorded status.
     */
    public String getPromotionStatus(Long promoId) {
        if (promotionStatuses.containsKey(promoId)) {
            return promotionStatuses.get(promoId).getStatus();
        } else {
            return null;
        }
    }

    /**
     * Flattens one sub-key of the user file into a map of its top-level keys. It returns null when
     * the sub-key is missing or on error, and an empty map when the entry is empty or unparseable.
     */
    public Map<String, ?> getUserMap(String spName) {
        Map<String, Object> allEntries = null;
        try {
            allEntries = new HashMap<String, Object>();
            JSONObject sp = getJsonObject(currentUserId, spName);
            if (sp == null) {
                return null;
            }
            Iterator<String> keys = sp.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                allEntries.put(key, sp.opt(key));
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
            allEntries = null;
        }
        return allEntries;
    }

    /**
     * Adds 1 to every tracked counter and persists the result. For example, a counter reset to 0
     * reads 2 after two calls. Promotions without a counter entry are not added.
     */
    public void incrementSessionCounters() {
        for (long key : sessionCounters.keySet()) {
            sessionCounters.put(key, (sessionCounters.get(key) + 1));
        }
        putMap(currentUserId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public int getImpressionCount(Long promoId) {
        if (promotionImpressions.containsKey(promoId)) {
            return promotionImpressions.get(promoId);
        } else {
            return 0;
        }
    }

    /**
     * Reads a top-level entry directly, without the JSON layer, so nested entries come back as
     * their serialized strings.
     */
    public Object getRawValue(String spName, String key) {
        Object obj = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(spName, 0);
            if (sp.contains(key)) {
                obj = sp.getAll().get(key);
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return obj;
    }

    /**
     * Returns the live map, so a caller's changes reach memory but are persisted only by the next
     * putMap of that map.
     */
    public HashMap<Long, PromotionStatus> getPromotionStatuses() {
        return promotionStatuses;
    }


    public String getUserString(String subKey, String key) {
        return getStringValue(currentUserId, subKey, key);
    }

    public HashMap<Long, Integer> getSessionCounters() {
        return sessionCounters;
    }

    public String getDefaultString(String subKey, String key) {
        return getStringValue(defaultPrefsName, subKey, key);
    }

    /**
     * Entries that are not strings are skipped. A non-numeric id or unparseable status throws,
     * which stops the loop and keeps entries already loaded.
     */
    public void loadPromotionStatuses() {
        try {
            JSONObject promotionOverridesJson = loadJsonObject("ABBI_SDK_PROMOS");
            if (promotionOverridesJson != null) {

                Iterator<String> keys = promotionOverridesJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (promotionOverridesJson.opt(key) instanceof String) {
                        JSONObject rawJson = JSONObjectInstrumentation.init(promotionOverridesJson.opt(key).toString());
                        PromotionStatus promoStatus = new PromotionStatus();
                        promoStatus.fromJson(rawJson);
                        promotionStatuses.put(Long.valueOf(key), promoStatus);
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Reads a JSON string mapping goal id to name from the default file's sdkPrefsName entry. It
     * returns an empty map when nothing is stored, and null if parsing or an id conversion fails.
     */
    public HashMap<Long, String> getGoalNames() {
        HashMap<Long, String> goalNames = null;
        try {
            goalNames = new HashMap<>();
            JSONObject sdkSharedPreferences = getJsonObject(Storage.defaultPrefsName, Storage.sdkPrefsName);
            JSONObject goalNamesJson = null;
            if (sdkSharedPreferences != null) {
                String simulateGoalStr = sdkSharedPreferences.optString("POWER_MODE_SIMULATE_GOALS_NAMES", "");
                if (!TextUtils.isEmpty(simulateGoalStr)) {
                    goalNamesJson = JSONObjectInstrumentation.init(simulateGoalStr);
                }
            }
            if (goalNamesJson != null) {
                Iterator<String> keys = goalNamesJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (goalNamesJson.opt(key) instanceof String) {
                        Long idLong = Long.valueOf(key);
                        String goalName = (String) goalNamesJson.opt(key);
                        goalNames.put(idLong, goalName);
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
            goalNames = null;
        }
        return goalNames;
    }

    /**
     * Removes a key inside a sub-key of the default file by writing null, which org.json treats as
     * removal.
     */
    public void removeStringValue(String spName, String key) {
        try {
            putDefaultValue(spName, key, null);
        } catch (Exception e) {
            AbbiLog.error(String.format("Failed to remove String : %s : %s , %s ", spName, key, e.getMessage()));
        }
    }

    public void clearGoalNames() {
        try {
            putDefaultValue(sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", null);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Only acts while a simulate device id is set. It wipes that id's preferences file
     * synchronously and then re-runs initUserId, which picks the id by the same priority order.
     */
    public void clearSimulateData() {
        if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
            try {
                SharedPreferences.Editor ed = context.getSharedPreferences(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"), 0).edit();
                ed.clear();
                ed.commit();
                initUserId();
            } catch (Exception e) {
                AbbiLog.error("failed to clean simulate sp " + e.getMessage());
            }
        }
    }
}
