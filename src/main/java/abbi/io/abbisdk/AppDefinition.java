/*
 * Parses the JSON definition the SDK receives into typed settings that other code reads through
 * getters. The constructor stores the request and runs parseApp, which reads the app section under
 * __ctx__ and passes it to one parse helper per sub-object. Most helpers only overwrite the fields
 * whose keys they find, so absent keys keep the declared defaults. Some helpers also push settings
 * straight into the AppInspector and EventTracker singletons instead of keeping them here. The
 * no-argument constructor skips parsing entirely and leaves every field at its default.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through UserData.getAppDefinition, which holds an empty instance until setAppDefinition
 * supplies a parsed one.
 */
public class AppDefinition extends JSONObject {
    public static final String PREFS_NAME = "io.abbi.abbisdk.definition"; // legacy prefs file, migrated by Storage
    /**
     * Raw request this instance was built from. It is null for the no-argument constructor, so any
     * helper reading it must guard, as parseMultilang does.
     */
    private final JSONObject definition;

    private JSONObject ctx, caps;
    private JSONArray actions;
    private ArrayList<DataBinding> attributes;
    private JSONObject elements;
    private boolean enabled;
    private ArrayList goals = new ArrayList<>();
    /**
     * Milliseconds. parsePowerMode converts the server's value from seconds, and 5000 applies when
     * no positive interval is given.
     */
    private int powerModeInterval = 5000;
    private int numOfTaps = 5;
    /**
     * The three offline limits stay 0 with the no-argument constructor, but parsing falls back to
     * 5, 1000 and 10 when offline_mode is absent.
     */
    private int offlineDays;
    private int offlineFiles;
    private int offlineRecords;
    private JSONObject monitoring = null;
    private String passwordVersion = "1";
    private boolean accessibilityEnabled = false;
    private boolean requestAccessibilityFocus = false;
    private boolean customBalloonEnabled = false;
    private boolean captureSwt = false;
    private String maybeFrequencyType;
    private int maybeInterval;
    private boolean disablePromoCaching = false;
    private boolean accountApprovalEnabled = false;
    private String multilangUrl;
    private String multilangName;
    private boolean multiLanguageEnabled = false;
    private ElementFilter feFlags = null;
    private String screenshotMode;

    /**
     * The containers are created before parsing for two reasons. parseApp writes the fallback caps
     * into this.caps when __ctx__ is missing, and parseAttributes keeps the empty list when the
     * attributes can't be read.
     */
    public AppDefinition(JSONObject request) {
        this.caps = new JSONObject();
        this.actions = new JSONArray();
        this.attributes = new ArrayList<>();
        this.elements = new JSONObject();

        this.definition = request;
        parseApp();
    }

    public AppDefinition() {
        this.caps = new JSONObject();
        this.actions = new JSONArray();
        this.attributes = new ArrayList<>();
        this.elements = new JSONObject();

        definition = null;
    }

    private void parseApp() {
        // 10 is the default model type; only 11 changes anything in applyModelType.
        int modelType = 10;
        try {
            this.ctx = definition.optJSONObject("__ctx__");
            if(this.ctx != null){
                // caps, actions and elements are replaced by whatever __ctx__ and its app section
                // hold. They become null when those keys are missing there, unlike the empty
                // containers left when __ctx__ itself is absent.
                this.caps = ctx.optJSONObject("caps");
                JSONObject app = ctx.optJSONObject("app");
                if (app != null) {
                    this.actions = app.optJSONArray("actions");
                    this.elements = app.optJSONObject("elements");
                    modelType = app.optInt("type", 10);
                    parseAttributes(app);
                    parsePowerMode(app);
                    parseRuntimeConfig(app);
                    parseOfflineMode(app);
                    parseAccessibility(app);
                    parseCustomBalloon(app);
                    parseMaybeFrequency(app);
                    // parseAccountSettings must run before parseMultilang below. The
                    // multi-language flag it sets decides whether the multilang section is read at
                    // all.
                    parseAccountSettings(app);
                    parseFeFlags(app);

                    // monitoring stays null when absent; screenshotMode defaults to off, and
                    // captureSwt and disablePromoCaching default to false.
                    monitoring = app.optJSONObject("monitoring");
                    captureSwt = app.optBoolean("capture_swt");
                    screenshotMode = app.optString("screenshotMode", "off");
                    disablePromoCaching = app.optBoolean("disable_promo_caching", false);
                }
            } else {
                // Without __ctx__, caps fall back to 30000 for imps_delta and 10 for
                // max_session_imps.
                this.caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }

            // enabled sits at the top level of the definition, outside __ctx__, so it is read even
            // when __ctx__ is absent.
            this.enabled = definition.optBoolean("enabled", false);
            parseMultilang();
            applyModelType(modelType);
            parseGoals();
        } catch (Exception e) {
            AbbiLog.error("=== ERR Failed parse app def model");
        }
    }

    private void parseMultilang() {
        try {
            // Reads nothing unless account settings turned multi-language on. url and name become
            // empty strings when the section lacks them.
            if (definition == null || !multiLanguageEnabled) return;
            final JSONObject multilang = definition.optJSONObject("multilang");
            if(multilang != null) {
                this.multilangUrl = multilang.optString("url");
                this.multilangName = multilang.optString("name");
            }
        } catch (Exception err) {
            AbbiLog.error("");
        }
    }

    private void parseGoals(){
        try {
            if(ctx != null){
                // getJSONObject and getString throw when user or goals is missing, and the catch
                // then leaves goals as the empty list.
                JSONObject user = ctx.getJSONObject("user");
                if(user != null){
                    String goals = user.getString("goals");
                    if(!TextUtils.isEmpty(goals)){
                        // The pipe must be escaped because split takes a regex; for example
                        // 'g1|g2' becomes [g1, g2].
                        String[] goalsArr = goals.split("\\|");

                        this.goals = new ArrayList(Arrays.asList(goalsArr));
                    }


                }
            }

        } catch (Exception err) {
            AbbiLog.error("=== ERR Failed to get user goals");
        }
    }

    private void applyModelType(int modelType) {
        // Only type 11 acts, switching AppInspector into debug mode; no type turns it back off.
        switch (modelType) {
            case 11:
                AppInspector.getInstance().setDebugMode(true);
                break;
        }
    }

    private void parseAttributes(JSONObject app) {
        try {
            // Entries are built in a local list that is assigned only after the loop. A failing
            // entry, or a missing attributes array, therefore leaves the previous list untouched
            // rather than a partial one.
            ArrayList<DataBinding> attributes = new ArrayList<>();
            JSONArray ar = app.optJSONArray("attributes");
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject ds = ar.getJSONObject(i);
                attributes.add(new DataBinding(ds));
            }
           this.attributes = attributes;
        } catch (Exception ignored) {

        }
    }

    private void parseRuntimeConfig(JSONObject app) {
        try {
            JSONObject runtimeConfig = app.optJSONObject("runtime_config");
            if (runtimeConfig != null) {
                JSONObject events = runtimeConfig.optJSONObject("events");
                if (events != null) {
                    // Event tracking stays on unless events.enabled is explicitly false.
                    EventTracker.getInstance().setTrackingEnabled(events.optBoolean("enabled", true));
                }

                JSONObject errorHandling = runtimeConfig.optJSONObject("error_handling");
                // The exception handler is installed when error_handling is absent or enabled, and
                // is skipped only when that section says enabled is false.
                if (errorHandling == null || errorHandling.optBoolean("enabled", true)) {
                    AppInspector.getInstance().installExceptionHandler();
                }
                parseEventsToIgnore(runtimeConfig);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }
    private void parsePowerMode(JSONObject app) {
        JSONObject powerMode = app.optJSONObject("power_mode");
        if (powerMode != null) {
            int interval = powerMode.optInt("interval", -1);
            // The server value is in seconds: 3 gives 3000 ms, while 0, a negative number or a
            // missing key gives 5000.
            powerModeInterval = interval > 0 ? interval * 1000 : 5000;
            numOfTaps = powerMode.optInt("num_of_taps", 5);
            passwordVersion = powerMode.optString("password_version", "1");
        }
    }

    private void parseOfflineMode(JSONObject app) {
        JSONObject offlineMode = app.optJSONObject("offline_mode");
        // An absent section gets 5 days, 1000 files and 10 records. A present section takes each
        // key as given, with 0 for any missing one.
        if (offlineMode == null) {
            offlineDays = 5;
            offlineFiles = 1000;
            offlineRecords = 10;
        } else {
            offlineDays = offlineMode.optInt("num_of_days");
            offlineFiles = offlineMode.optInt("num_of_files");
            offlineRecords = offlineMode.optInt("num_of_records");
        }
    }

    private void parseAccessibility(JSONObject app) {
        try {
            JSONObject accessibility = app.optJSONObject("accessibility");
            if (accessibility != null) {
                accessibilityEnabled = accessibility.optBoolean("enabled", false);
                requestAccessibilityFocus = accessibility.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception e) {
            AbbiLog.error("parseAccessibility failed");
        }
    }

    private void parseCustomBalloon(JSONObject app) {
        try {
            JSONObject customBalloon = app.optJSONObject("custom_balloon");
            if (customBalloon != null) {
                customBalloonEnabled = customBalloon.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            AbbiLog.error("parseCustomBalloon failed");
        }
    }

    private void parseEventsToIgnore(JSONObject runtimeConfig) {
        List<String> events = new ArrayList();

        try {
            JSONArray eventsArray = runtimeConfig.optJSONArray("filtered_sdk_events");
            // An empty or missing filtered_sdk_events array adds nothing to AppInspector;
            // otherwise every entry is passed on as a string.
            if (eventsArray != null && eventsArray.length() > 0) {
                for (int i = 0; i < eventsArray.length(); i++) {
                    events.add(eventsArray.getString(i));
                }
                AppInspector.getInstance().addCustomTags(events);
            }
        } catch (Exception e) {
            AbbiLog.error("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    private void parseMaybeFrequency(JSONObject app) {
        try {
            JSONObject maybeFreq = app.optJSONObject("maybe_frequency");
            if (maybeFreq != null) {
                maybeFrequencyType = maybeFreq.optString("type");
                // optString yields an empty string when type is absent, and that is not random, so
                // the interval is still read. For random, maybeInterval stays 0.
                if (!maybeFrequencyType.equals("random")) {
                    maybeInterval = maybeFreq.optInt("interval");
                }
            }
        } catch (Exception e) {
            AbbiLog.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseAccountSettings(JSONObject app){
        try {
            JSONObject accountSettings = app.optJSONObject("account_settings");
            if (accountSettings != null) {
                accountApprovalEnabled = accountSettings.optBoolean("account_approval_enabled");
                multiLanguageEnabled = accountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception e) {
            AbbiLog.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseFeFlags(JSONObject app) {
        try {
            JSONObject feFlags = app.optJSONObject("fe_flags");
            // Replaced on every parse, and handed null when fe_flags is absent. An exception from
            // ElementFilter leaves the field at its previous value, null by default.
            this.feFlags = new ElementFilter(feFlags);
        } catch (Exception ignored) {
        }
    }

    public String getPasswordVersion() {
        return passwordVersion;
    }

    public JSONObject getCaps() {
        return caps;
    }

    public JSONArray getActions() {
        return actions;
    }

    /**
     * Scans actions for an entry named track_activity_callback. An entry that is not an object
     * throws, which is logged and reported as false.
     */
    public boolean hasActivityCallback() {
        try {
            if (this.actions != null && this.actions.length() > 0) {
                for (int i = 0; i < this.actions.length(); ++i) {
                    JSONObject action = this.actions.getJSONObject(i);
                    String actionId = action.optString("name");
                    if (!TextUtils.isEmpty(actionId) && actionId.equals("track_activity_callback"))
                        return true;
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * These getters return the stored objects themselves, so a caller that modifies them changes
     * this definition.
     */
    public ArrayList<DataBinding> getAttributes() {
        return attributes;
    }

    public JSONObject getElements() {
        return elements;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ArrayList getGoals() { return goals; }

    public int getPowerModeInterval() {
        return powerModeInterval;
    }

    public int getNumOfTaps() {
        return numOfTaps;
    }

    public int getOfflineDays() {
        return offlineDays;
    }

    public int getOfflineFiles() {
        return offlineFiles;
    }

    public int getOfflineRecords() {
        return offlineRecords;
    }

    public JSONObject getMonitoring() {
        return monitoring;
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public boolean isRequestAccessibilityFocus() {
        return requestAccessibilityFocus;
    }

    public boolean isCustomBalloonEnabled() {
        return customBalloonEnabled;
    }

    public String getMaybeFrequencyType() {
        return maybeFrequencyType;
    }

    public int getMaybeInterval() {
        return maybeInterval;
    }

    public boolean isAccountApprovalEnabled(){return accountApprovalEnabled; }

    // with account approval on, a running walkthrough can't be edited from preview
    public boolean isPreviewLocked() { return accountApprovalEnabled; }

    public String getMultilangUrl() { return multilangUrl; }
    public String getMultilangName() { return multilangName; }
    public boolean isMultiLanguageEnabled() { return multiLanguageEnabled; }

    public ElementFilter getFeFlags() {
        return feFlags;
    }

    public boolean isCaptureSwt() {
        return captureSwt;
    }

    public String getScreenshotMode() {
        return screenshotMode;
    }

    public boolean isDisablePromoCaching() {
        return disablePromoCaching;
    }
}
