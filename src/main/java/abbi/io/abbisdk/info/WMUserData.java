/*
 * Holds a snapshot of device, app, session and user details read from a JSON payload, together
 * with two attribute maps. Every value is set once in the package-private constructor and exposed
 * through getters, with no setters. The maps are stored by reference, so their contents can still
 * change through whoever else holds them.
 */
package abbi.io.abbisdk.info;

import java.util.Map;

import org.json.JSONObject;

public class WMUserData {
    private String mAppName;
    private String mAppSessionId;
    private String mAppVersion;
    private String mDeviceId;
    private String mDeviceModel;
    private String mDeviceOrientation;
    private String mDeviceVersion;
    private String mInstallationId;
    private String mIsNewUser;
    private String mIsPushEnabled;
    private String mLocale;
    private String mNetwork;
    private Map<String, Object> mPrivateUserAttributes;
    private String mSdkVer;
    private double mSessionDuration;
    private String mSessionId;
    private String mSystemName;
    private String mTimezone;
    private Map<String, Object> mUserAttributesMap;
    private long mUserCreationTimestamp;


    /**
     * Missing keys do not throw: optString gives an empty string, optLong gives 0 and optDouble
     * gives NaN. A null payload throws on the first read.
     */
    WMUserData(JSONObject payload, Map<String, Object> usrAttrs, Map<String, Object> intUsrAttr){
        this.mDeviceId = payload.optString("uid");
        this.mDeviceModel = payload.optString("device_model");
        this.mSystemName = payload.optString("system_name");
        this.mDeviceVersion = payload.optString("osid");
        // This second assignment to mDeviceModel replaces the "device_model" value read above, so
        // getDeviceModel returns whatever "did" holds.
        this.mDeviceModel = payload.optString("did");
        this.mAppVersion = payload.optString("appvid");
        this.mAppName = payload.optString("appn");
        this.mDeviceOrientation = payload.optString("dorien");
        this.mLocale = payload.optString("locale");
        this.mSdkVer = payload.optString("sdk_ver");
        this.mSessionId = payload.optString("session_id");
        this.mAppSessionId = payload.optString("app_session_id");
        this.mIsNewUser = payload.optString("is_new_user");
        this.mIsPushEnabled = payload.optString("is_push_enabled");
        // A numeric string in user_creation_ts is converted, while a missing or non-numeric value
        // reads as 0.
        this.mUserCreationTimestamp = payload.optLong("user_creation_ts");
        // A missing or unparseable session_duration gives NaN rather than 0, so comparisons with
        // it are false unless Double.isNaN is checked.
        this.mSessionDuration = payload.optDouble("session_duration");
        this.mNetwork = payload.optString("network");
        this.mTimezone = payload.optString("timezone");
        this.mInstallationId = payload.optString("installation_id");
        // The third constructor argument becomes the user attributes map and the second becomes
        // the private attributes map.
        this.mUserAttributesMap = intUsrAttr;
        this.mPrivateUserAttributes = usrAttrs;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppSessionId() {
        return mAppSessionId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceModel() {
        // Returns the value taken from the "did" key, since that assignment runs after the
        // "device_model" one.
        return mDeviceModel;
    }

    public String getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String getInstallationId() {
        return mInstallationId;
    }

    public String getIsNewUser() {
        return mIsNewUser;
    }

    public String getIsPushEnabled() {
        return mIsPushEnabled;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getNetwork() {
        return mNetwork;
    }

    /**
     * Returns the map passed to the constructor as usrAttrs, or null if null was passed.
     */
    public Map<String, Object> getPrivateUserAttributes() {
        return mPrivateUserAttributes;
    }

    public String getSdkVer() {
        return mSdkVer;
    }

    /**
     * NaN when the payload had no usable session_duration.
     */
    public double getSessionDuration() {
        return mSessionDuration;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getSystemName() {
        return mSystemName;
    }

    public String getTimezone() {
        return mTimezone;
    }

    /**
     * Returns the map passed to the constructor as intUsrAttr, or null if null was passed.
     */
    public Map<String, Object> getUserAttributesMap() {
        return mUserAttributesMap;
    }

    public long getUserCreationTimestamp() {
        return mUserCreationTimestamp;
    }
}
