/*
 * Holds the power mode login session. parseConfig fills it from a config JSON and persists that
 * config in secured storage. getStoredToken reads the config back, and initSession clears both
 * memory and storage. The session id is created lazily on first read. getSessionDuration and
 * getTokenAge give elapsed milliseconds since loginTime and since parseConfig ran.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class PowerModeSession {

    private boolean active = false;
    private String token;
    private String accountId;
    private String appId;
    private String captureUrl;
    private String appUrl;
    private String integrationUrl;
    private String deviceId;
    private String sessionId;
    private long loginTime;
    private long tokenSavedAt;
    private boolean editAcknowledged;

    public PowerModeSession() {
    }

    /**
     * Writes the whole config under the POWER_MODE_TOKEN key; an empty string is not written, and
     * any storage error is only logged.
     */
    private void saveToken(JSONObject json) {
        try {
            String jsonString = json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString();
            if(!TextUtils.isEmpty(jsonString))
                PersistentStore.getInstance().saveSecured("POWER_MODE_TOKEN", jsonString);
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Needs a user object that holds an sdk object. If either is missing, the exception is logged
     * and parsing stops part way: fields set before the failure keep their new values and nothing
     * is saved.
     */
    public void parseConfig(JSONObject config) {
        try {
            this.token = config.optString("token");
            this.accountId = config.getJSONObject("user").optString("account_id");
            JSONObject sdk = config.getJSONObject("user").optJSONObject("sdk");
            this.captureUrl = sdk.optString("capture_url");
            // Adds the token as an auth parameter unless the URL already has one; e.g. a capture
            // URL of x?y=1 with token abc becomes x?y=1&auth=abc.
            if (!this.captureUrl.contains("auth="))
                this.captureUrl += "&auth=" + token;
            this.appId = sdk.optString("app_id");
            // These two fall back to null when absent; the other string fields fall back to an
            // empty string.
            this.appUrl = sdk.optString("app_url", null);
            this.integrationUrl = sdk.optString("integration_url", null);
            this.loginTime = config.optLong("login_time");
            // Token age is measured from this moment, not from loginTime.
            this.tokenSavedAt = System.currentTimeMillis();
            saveToken(config);
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSessionId() {
        // Generated from ActivityHelper.encodeIdentity on first read and kept until setSessionId
        // replaces it; initSession does not reset it.
        if (sessionId == null) {
            this.sessionId = ActivityHelper.encodeIdentity();
        }
        return sessionId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCaptureUrl() {
        return captureUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getIntegrationUrl() {
        return integrationUrl;
    }

    public boolean isActive() {
        return active;
    }

    public JSONObject getStoredToken() {
        JSONObject result = null;
        try {
            // Returns null when the read fails; the error is logged.
            result = PersistentStore.getInstance().readJson("POWER_MODE_TOKEN");
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }

        return result;
    }

    public void clearStoredToken() {
        try {
            PersistentStore.getInstance().deleteSecured("POWER_MODE_TOKEN");
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }
    }

    public long getLoginTime() {
        return loginTime;
    }

    public long getSessionDuration() {
        // Before parseConfig, loginTime is 0, so this equals the current epoch time in
        // milliseconds.
        return System.currentTimeMillis() - loginTime;
    }

    public String getAuthToken() {
        return token;
    }

    public String getAccountKey() {
        return accountId;
    }

    public boolean isEditAcknowledged() {
        return editAcknowledged;
    }

    public void setEditAcknowledged(boolean editAcknowledged) {
        this.editAcknowledged = editAcknowledged;
    }

    public void initSession() {
        // Resets all login fields and the stored token, but keeps deviceId and sessionId.
        token = accountId = appId = captureUrl = appUrl = integrationUrl = null;
        loginTime = tokenSavedAt = 0;
        active = editAcknowledged = false;
        clearStoredToken();
    }

    public long getTokenAge() {
        // tokenSavedAt is 0 before parseConfig and after initSession, so the age then equals the
        // current epoch time.
        return System.currentTimeMillis() - tokenSavedAt;
    }
}
