/*
 * Gathers device, app, user and session facts into one lazily created singleton and serializes
 * them with toJson for outgoing payloads. Construction starts a session and resolves the user id.
 * On first run it also creates and persists an installation id. It listens on EventBus2 for
 * configuration changes, which refresh the orientation. Each initSession call takes a new snapshot
 * of network, biometric, push, permission, accessibility and orientation state. The instance also
 * holds the current AppDefinition and the UserAttributes store.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData implements EventBus2.EventBusListener {
    private static UserData instance;
    private String sessionId;
    private String appSessionId;
    private String uid;
    private String orientationCode;
    private double sampleRate;
    private int sessionCounter;
    private String language;
    private String appUserId;
    private static String appId;
    private static String appKey;
    /**
     * Builds the instance on first use from the ABBI application context. The constructor swallows
     * its own errors, so a partly filled instance is still returned.
     */
    public static UserData getInstance() {
        if (instance == null) {
            instance = new UserData(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }


    /**
     * Drops the instance and builds a new one at once, so the constructor runs again. That means
     * new session and app session ids, another session counter increment and a fresh bus
     * registration.
     */
    public static void reload() {
        instance = null;
        getInstance();
    }

    /**
     * Starts as an empty, unparsed definition until setAppDefinition supplies one, so its getters
     * return defaults before then.
     */
    private AppDefinition appDefinition = new AppDefinition();

    private long sessionStartTime;

    /**
     * Field initializers run before the constructor body, so the persisted public attributes are
     * already loaded from Storage when the constructor starts.
     */
    private final UserAttributes userAttributes = new UserAttributes();

    private UserData(Context context) {
        try {
            // Listen on configuration changes
            EventBus2.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");

            // Must run before the installation check below, because the sessionStartTime it sets
            // becomes the stored user creation time.
            initSession();

            appUserId = Storage.getInstance().getUserId();
            // The stored app user id wins over ANDROID_ID, and a simulated device id from power
            // mode overrides both.
            uid = TextUtils.isEmpty(appUserId) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : appUserId;
            String deviceId = getSimulatedDeviceId();
            if(deviceId != null){
                uid = deviceId;
            }

            //gen app session id once when app started
            appSessionId = UUID.randomUUID().toString();
            Storage.getInstance().incrementSessionCounters();

            // A missing installation_id marks a first run: the user is flagged new, and an id and
            // creation time are persisted. Both are then read back, so later runs see the same
            // values.
            if (Storage.getInstance().getValue("WalkMeUser", "installation_id") == null) {
                isNewUser = "true";
                Storage.getInstance().putValue("WalkMeUser", "installation_id", UUID.randomUUID().toString());
                Storage.getInstance().putValue("WalkMeUser", "user_creation_ts", sessionStartTime);
            }
            this.installationId = (String) Storage.getInstance().getValue("WalkMeUser", "installation_id");
            this.userCreationTime = (long) Storage.getInstance().getValue("WalkMeUser", "user_creation_ts");

            sdkVersion = "2.5.0";
            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
            try {
                appVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionName;
            } catch (Exception e) {
                appVersion = "NO VERSION";
            }
            simulatedPowerMode = buildSimulatedPowerMode();
            bundleId = context.getPackageName();
            language = (String) Storage.getInstance().getValue("WalkMeUser", "language");
            appName = resolveAppLabel(context);
        } catch (Exception e) {
            AbbiLog.debug("ABUserData error. message: %s", e.getMessage());
        }
    }

    private String buildSimulatedPowerMode(){
        Object promotionObject = Storage.getInstance().getDefaultValue("WalkMeUser","POWER_MODE_SIMULATE_PROMOTIONS");
        Object goalIdObject = Storage.getInstance().getDefaultValue("WalkMeUser","POWER_MODE_SIMULATE_GOALS_IDS");

        // Either stored value alone is enough, and a missing one becomes an empty id list in the
        // payload. When a payload is built, two flags are raised and the encoded string is later
        // sent as x-abbi-pmode.
        if(promotionObject != null || goalIdObject != null){
            String promotionIds = promotionObject != null ? promotionObject.toString() : "";
            String goalIds = goalIdObject != null ? goalIdObject.toString() : "";
            String simulateObj = buildSimulatePayload(promotionIds,goalIds);
            if(simulateObj != null){
                AbbiLog.info("====================== SIMULATE  MODE power mode ====================");
                ABBI.addFlag(9999);
                ABBI.addFlag(1739);
                return simulateObj;
            }
        }
        return null;
    }

    /**
     * Returns null when no simulated id is stored or reading fails; setAppUserId also treats an
     * empty one as absent.
     */
    private String getSimulatedDeviceId(){
        String deviceID = null;
        try {
            deviceID = Storage.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        }catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
        return deviceID;
    }


    /**
     * Without ACCESS_NETWORK_STATE, networkType and ssid keep their current values.
     */
    private void refreshNetworkState(Context context) {
        if (ActivityHelper.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            readNetworkState(context);
        }
    }

    private void readNetworkState(Context context) {
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // On Wi-Fi, the network name is recorded with quotes stripped and then
                // CRC32-hashed. Mobile data reports 3G, and other connection types keep the
                // previous value.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "WIFI";
                    String temp = networkInfo.getExtraInfo();
                    if (temp != null) {
                        this.ssid = temp.replaceAll("\"", "");
                        if (!TextUtils.isEmpty(this.ssid)) {
                            this.ssid = Crc32Hasher.hash(ssid);
                        }
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = "3G";
                }
            } else {
                // No active network means OFFLINE, and an exception sets NA.
                networkType = "OFFLINE";
            }
        } catch (Exception e) {
            networkType = "NA";
            AbbiLog.error("Failed to Update Network State");
        }
    }
    /**
     * The next getInstance call builds a new instance.
     */
    public static void clearInstance(){
        instance = null;
    }

    /**
     * These are the values reported as is_biometric_enabled. BIO_DISCOUNTED is the starting state
     * and remains when no check can run.
     */
    final static public String BIO_DISCOUNTED = "not_supported";
    final static public String BIO_ENABLED = "enabled";
    final static public String BIO_DISABLED = "disabled";

    private String installationId = "-1";

    private String wmSdkOrg = "";
    private String accessibilityState = "";
    private String biometricState = BIO_DISCOUNTED;

    /**
     * Needs either the fingerprint or the biometric permission; without both, the state stays as
     * it was.
     */
    private void refreshBiometricState(Context context) {
        if (ActivityHelper.hasPermission(context, "android.permission.USE_FINGERPRINT") ||
                ActivityHelper.hasPermission(context, "android.permission.USE_BIOMETRIC")) {
            readBiometricState(context);
        }
    }

    @SuppressLint("MissingPermission")
    private void readBiometricState(Context context) {
        try {
            // On API 23 and above, enrolled fingerprints give enabled, and hardware without
            // enrollment gives disabled. No hardware leaves the current value, which this method
            // never resets to not_supported.
            if (Build.VERSION.SDK_INT >= 23) {
                FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if(fm != null) {
                    if (fm.hasEnrolledFingerprints()) {
                        biometricState = BIO_ENABLED;
                    } else if (fm.isHardwareDetected()) {
                        biometricState = BIO_DISABLED;
                    }
                }
            }
        } catch (Exception err) {
            AbbiLog.error("Failed to check fingerprint state " + err.getMessage());
        }
    }

    private String checkPushEnabled(Context context) {
        // Below KitKat the push state can't be checked and is reported as unknown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return PushNotificationHelper.isEnabled(context) ? "true" : "false";
        }

        return "unknown";
    }

    private String pmodeKey = "-1";
    private String pmodeValue = "-1";

    private volatile String userPdr = "STATIC";

    private long modelLoadTime;

    private String osVersion = "-1";
    private String appName;
    private String sdkVersion = "-1";
    private String userClass = "-1";
    private String isNewUser = "false";
    private String pushEnabled = "false";
    private String timezone = "-1";
    private String networkType = "NA";
    /**
     * Starts as the hash of NA, so toJson has a hashed value even before any Wi-Fi network is
     * seen.
     */
    private String ssid = Crc32Hasher.hash("NA");
    private String ssidRaw = "NA";
    private String locationLat = "-1";
    private String locationLong = "-1";

    private String cameraPermission;
    private String contactsPermission;
    private String locationPermission;
    private String bundleId;
    private long userCreationTime;
    private String deviceModel;
    private String appVersion;
    private String locale;

    private String simulatedPowerMode;
    /**
     * Maps a permission to approved or not_approved, and to unknown when the check throws.
     */
    private String checkPermissionState(Context context, String permission){
        String state = "unknown";
        try{
            int isEnabled =  ContextCompat.checkSelfPermission(context, permission);
            if (isEnabled == PackageManager.PERMISSION_GRANTED) {
                state = "approved";
            } else if(isEnabled == PackageManager.PERMISSION_DENIED){
                state = "not_approved";
            }
        }catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
        return state;
    }

    private void updatePermissionStates(Context context) {
        cameraPermission = checkPermissionState(context, Manifest.permission.CAMERA);
        contactsPermission = checkPermissionState(context,Manifest.permission.READ_CONTACTS);
        locationPermission = checkPermissionState(context,Manifest.permission.ACCESS_FINE_LOCATION);
    }
    /**
     * Reports enabled when any enabled service id contains TalkBackService or
     * SelectToSpeakService. It reports disabled otherwise, and unknown on error.
     */
    private void updateAccessibilityState(Context context){
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
            for (AccessibilityServiceInfo aList : list) {
                AccessibilityServiceInfo item = aList;
                if (item.getId().contains("TalkBackService") || item.getId().contains("SelectToSpeakService")) {
                        accessibilityState = "enabled";
                        return;
                }
            }
            accessibilityState = "disabled";
        }catch (Exception e){
            AbbiLog.error("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    /**
     * A zero labelRes means the label is stored as plain text; otherwise it is read from
     * resources. Any failure, such as a missing label, yields null.
     */
    private static String resolveAppLabel(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            int stringId = info.labelRes;
            return stringId == 0 ? info.nonLocalizedLabel.toString() : context.getString(stringId);
        }catch (Exception e){
            return null;
        }
    }

    public String getPmodeValue() {
        return pmodeValue;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean hasActivityTracking() { return appDefinition.hasActivityCallback(); }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getCameraPermission() {
        return cameraPermission;
    }

    public String getContactsPermission() {
        return contactsPermission;
    }

    public String getLocationPermission() {
        return locationPermission;
    }

    /**
     * Refreshes the state on every call, unlike the other getters, which return the snapshot from
     * the last initSession.
     */
    public String getAccessibilityState() {
        updateAccessibilityState(ABBI.getApp().getApplicationContext());
        return accessibilityState;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSessionCounter(int counter) {
        this.sessionCounter = counter;
    }

    /**
     * Records the load time that getModelAgeSeconds measures from.
     */
    public void setAppDefinition(AppDefinition appDefinition) {
        this.modelLoadTime = System.currentTimeMillis();
        this.appDefinition = appDefinition;
    }

    public void setUserClass(String value) {
        this.userClass = value;
    }

    @Override
    public void onBusEvent(String key, Bundle data) {
        try {
            AbbiLog.debug("onBroadcastEvent() called with key: %s", key);
            switch (key) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    updateOrientation();
                    break;
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public void setPmode(String pmodeKey, String pmodeValue) {
        this.pmodeKey = pmodeKey;
        this.pmodeValue = pmodeValue;
    }

    public void setWmSdkOrg(String wmSdkOrg){
        this.wmSdkOrg = wmSdkOrg;
    }

    /**
     * Ignored while a simulated device id is set, and when the new id is empty or unchanged.
     * Otherwise the id replaces uid and is persisted. The user is then treated as new, with
     * sessionStartTime reset and stored as the creation time.
     */
    public void setAppUserId(String appUserId) {
        if(TextUtils.isEmpty(getSimulatedDeviceId())){
            if(!TextUtils.isEmpty(appUserId) && ! appUserId.equals(this.appUserId)){
                this.appUserId = appUserId;
                uid = appUserId;
                Storage.getInstance().setUserId(appUserId);
                isNewUser = "true";
                Storage.getInstance().putValue("WalkMeUser", "installation_id", installationId);
                sessionStartTime = System.currentTimeMillis();
                Storage.getInstance().putValue("WalkMeUser", "user_creation_ts", sessionStartTime);
            }
        }

    }

    public UserAttributes getUserAttributes() {
        return userAttributes;
    }

    /**
     * Persisted, so the next construction reads it back.
     */
    public void setLanguage(String language){
        this.language = language;
        Storage.getInstance().putValue("WalkMeUser", "language", this.language);
    }

    /**
     * Returns null if any put throws. org.json drops a key whose value is null, so fields never
     * set, such as appn when the label couldn't be resolved, are left out rather than sent empty.
     */
    public JSONObject toJson() {
        JSONObject users = new JSONObject();
        try {
            users.put("uid", uid);
            users.put("device_model", deviceModel);
            users.put("system_name", "Android");
            users.put("osid", osVersion);
            users.put("did", deviceModel);
            users.put("appvid", appVersion);
            users.put("appn", appName);
            users.put("dorien", orientationCode);
            users.put("locale", locale);
            users.put("sdk_ver", sdkVersion);
            users.put("user_cls", userClass);
            users.put("session_id", sessionId);
            users.put("app_session_id",appSessionId);
            users.put("is_new_user", isNewUser);
            users.put("is_push_enabled", pushEnabled);
            users.put("user_creation_ts", "" + userCreationTime);
            users.put("api_ver", ThemeColors.version);
            // Seconds since session start, as a decimal string.
            users.put("session_duration", String.valueOf(getSessionDurationSeconds()));
            users.put("network", networkType);
            users.put("ssid", getSsid());
            users.put("timezone", timezone);
            users.put("user_pdr", userPdr);
            users.put("location_lat", locationLat);
            users.put("location_long", locationLong);
            users.put("bundle_id", bundleId);
            // Epoch milliseconds; the UTC calendar does not change the instant.
            users.put("client_ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());

            users.put("is_camera_enabled", cameraPermission);
            users.put("is_contacts_enabled", contactsPermission);
            users.put("is_location_enabled", locationPermission);
            users.put("installation_id", installationId);
            users.put("wmSDKOrg", wmSdkOrg);
            users.put("accessibility",accessibilityState);
            users.put("is_biometric_enabled",biometricState);

            // language, app_user_id and x-abbi-pmode are sent only when set.
            if(!TextUtils.isEmpty(language)){
                users.put("language",language);
            }

            if(!TextUtils.isEmpty(appUserId)){
                users.put("app_user_id",appUserId);
            }

            if(simulatedPowerMode != null){
                users.put("x-abbi-pmode",simulatedPowerMode);
            }

        } catch (Exception e) {
            AbbiLog.debug("parsing error. message: %s", e.getMessage());
            return null;
        }

        return users;
    }

    /**
     * Seconds since the current definition was set: 2500 ms ago gives 2.5. It is 0.0 before any
     * setAppDefinition call.
     */
    public double getModelAgeSeconds() {
        if (modelLoadTime > 0) {
            return (System.currentTimeMillis() - modelLoadTime) / 1000.0;
        } else {
            return 0.0;
        }
    }

    /**
     * A session started 90500 ms ago gives 90.5; before any session start the result is 0.0.
     */
    public double getSessionDurationSeconds() {
        if (sessionStartTime > 0) {
            return (System.currentTimeMillis() - sessionStartTime) / 1000.0;
        } else {
            return 0.0;
        }
    }

    public int getSessionCounter() {
        return sessionCounter;
    }

    /**
     * With no stored creation time, userCreationTime is 0 and the result is the current epoch
     * time.
     */
    public long getUserAgeMillis() {
        return System.currentTimeMillis() - userCreationTime;
    }

    /**
     * Any orientation other than portrait, including undefined, is coded as LSL. getOrientation
     * maps the codes back to portrait and landscape.
     */
    public void updateOrientation() {
        Context context = ABBI.getApp().getApplicationContext();
        if (context != null) {
            this.orientationCode =
                    context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            "PRT_REG" : "LSL";
        }
    }

    /**
     * Starts a new session: it resets the start time and counter, issues a new session id and
     * rotates the CTA session, then refreshes the per-session snapshots. appSessionId is not
     * changed, so it stays constant across the sessions of one instance.
     */
    public void initSession() {
        Context context = ABBI.getApp().getApplicationContext();

        this.sessionStartTime = System.currentTimeMillis();
        //rotate CTA session
        CtaManager.getInstance().rotateSession();

        this.sessionId = UUID.randomUUID().toString();
        this.sessionCounter = 0;
        this.locale = Locale.getDefault().toString();
        this.refreshNetworkState(context);
        this.refreshBiometricState(context);
        this.pushEnabled = checkPushEnabled(context);
        this.timezone = TimeZone.getDefault().getID();
        this.updateOrientation();
        updatePermissionStates(context);
        updateAccessibilityState(context);
    }

    /**
     * Wraps the value in single quotes, e.g. 'STATIC'.
     */
    public String getQuotedPdr() {
        return "'" + userPdr + "'";
    }

    public double getSampleRate() { return sampleRate; }

    public String getUid() {
        return uid;
    }

    public String getAppName() {
        return appName;
    }

    public String getLocale() {
        return locale;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getOrientation() {
        return orientationCode.equals("PRT_REG") ? "portrait" : "landscape";
    }

    public String getSsid() { return ssid; }
    public String getQuotedSsid() { return "'" + ssidRaw + "'"; }
    public String isPushEnabled() { return pushEnabled; }

    public String getBiometricState() { return biometricState; }

    public String getPmodeKey() {
        return pmodeKey;
    }

    /**
     * Static, so the keys outlive reload and clearInstance.
     */
    public static void setAppKeys(String id, String key) {
        appId = id;
        appKey = key;
    }

    public String getAppId() { return appId; }

    public String getAppKey() { return appKey; }

    /**
     * Turns comma-separated id lists into JSON arrays of numbers: promotions '12,34' gives
     * promotion_ids [12,34], and the second argument becomes action_ids. A non-numeric id throws,
     * and the method returns null.
     */
    private String buildSimulatePayload(String promotions, String actions) {
        String base64;
        try {
            JSONObject simulatePayload = new JSONObject();
            JSONArray promos = new JSONArray();
            if (!TextUtils.isEmpty(promotions)) {
                String [] promosStr = promotions.split(",");
                Long [] promosInt = new Long[promosStr.length];
                for (int i = 0; i < promosStr.length; i++) {
                    promosInt[i] = Long.valueOf(promosStr[i]);
                    promos.put(promosInt[i]);
                }
            }

            JSONArray actionsArr = new JSONArray();
            if (!TextUtils.isEmpty(actions)) {
                String [] actionsStr = actions.split(",");
                Long [] actionsInt = new Long[actionsStr.length];
                for (int i = 0; i < actionsStr.length; i++) {
                    actionsInt[i] = Long.valueOf(actionsStr[i]);
                    actionsArr.put(actionsInt[i]);
                }
            }

            simulatePayload.put("action_ids",actionsArr);
            simulatePayload.put("promotion_ids",promos);
            simulatePayload.put("mode","simulate");

            // The JSON is Base64-encoded from its UTF-8 bytes without line breaks. If encoding
            // throws, the plain JSON string is returned instead.
            base64 = simulatePayload.toString();
            try {
                base64 = Base64.encodeToString(base64.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                AbbiLog.logException(e);
            }
        } catch (Exception e) {
            AbbiLog.debug("parsing error. message: %s", e.getMessage());
            return null;
        }
        return base64;
    }
}
