/*
 * Holds the Application passed to start, which every getter below returns, then fetches the app
 * definition and, on the main thread, starts the app inspector, stores the definition and
 * initializes the inspector when the definition is enabled. restartSdk and reinitialize stop the
 * state manager and run the same load again; reinitialize first reloads the user while keeping the
 * power-mode key and value. The user, goal and trigger methods hand their arguments to UserData,
 * GoalsManager and CampaignManager. trigger reads the promotions already loaded and opens deep
 * links from the stored Application, so it needs start to have run first.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** The SDK's public entry point: start, user data, goals and API-triggered campaigns. */
public class ABBI {

    public interface WMCampaignInfoListener {
        void onCampaignDismissed(WMCampaignInfo info);
    }

    /**
     * Set by start and returned by every getter below; null until start runs.
     */
    private static Application application;
    /**
     * Static and shared: addFlag adds to it, while setFlag leaves it holding just that one flag.
     */
    private static final Set<Integer> flags = new HashSet<>();

    public static void start(Application app, String appId, String appKey) {
        application = app;
        UserData.setAppKeys(appId, appKey);
        load(false);
    }

    // fetch the app definition, then start inspecting the app and load the campaigns (from the cache when isProd)
    private static void load(final boolean isProd) {
        EventTracker.getInstance().fetchSdkConfig(new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // This callback only logs an error; the load goes on only through
                // onResponseWithHeaders.
                AbbiLog.error("ABBI_SDK | Error | Couldn't fetch the app definition");
            }

            @Override
            public void onResponseWithHeaders(final JSONObject response, Map<String, List<String>> headers) {
                // Posted to the main looper so the inspector start and the activity callbacks run
                // on the UI thread, whatever thread delivers the response.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // the inspector keeps the app's crash handler, so it starts before the definition installs the SDK's
                        AppInspector inspector = AppInspector.getInstance();
                        // True only when the inspector is not yet started and the response has
                        // "enabled" true; an absent key counts as false, and a later restart finds
                        // the inspector started and skips this.
                        boolean starting = !inspector.isSdkStarted() && response.optBoolean("enabled", false);
                        if (starting) {
                            inspector.startInspector(UserData.getInstance().getAppKey(), AbbiApi.getEnvironment(), application);
                        }
                        AppDefinition definition = new AppDefinition(response);
                        // The definition is stored before the enabled check, so a disabled app
                        // still has its definition in UserData.
                        UserData.getInstance().setAppDefinition(definition);
                        if (!definition.isEnabled()) {
                            AbbiLog.info("ABBI_SDK | SDK is disabled for this app");
                            return;
                        }
                        inspector.initialize(definition, isProd);
                        // the screen open before the callbacks were registered: started and resumed once the definition is in
                        Activity shown = starting ? inspector.getCurrentActivity() : null;
                        if (shown != null) {
                            inspector.onActivityStarted(shown);
                            inspector.onActivityResumed(shown);
                        }
                    }
                });
            }
        });
    }

    public static Application getApp() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    public static Application getInstance() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static void restartSdk(boolean isProd) {
        // The state manager is stopped before the definition is fetched again, so the old state
        // does not run alongside the reload.
        StateManager.getInstance().stop();
        load(isProd);
    }

    /** Reloads the user (after a user id change) and restarts. */
    public static void reinitialize(boolean isProd) {
        // The power-mode key and value are read before UserData.reload and written back after it,
        // so power mode survives a user id change.
        String pmodeKey = UserData.getInstance().getPmodeKey();
        String pmodeValue = UserData.getInstance().getPmodeValue();
        UserData.reload();
        UserData.getInstance().setPmode(pmodeKey, pmodeValue);
        restartSdk(isProd);
    }

    public static void setUserId(String userId) {
        UserData.getInstance().setAppUserId(userId);
    }

    public static void setUserAttribute(String key, Object value) {
        UserData.getInstance().getUserAttributes().setAttribute(key, value);
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        UserData.getInstance().getUserAttributes().setAttributes(attributes);
    }

    public static void setPrivateUserAttribute(String key, Object value) {
        UserData.getInstance().getUserAttributes().getSessionAttributes().put(key, value);
    }

    public static void setPrivateUserAttributes(Map<String, Object> attributes) {
        UserData.getInstance().getUserAttributes().getSessionAttributes().putAll(attributes);
    }

    public static void sendGoal(String goal, HashMap<String, Object> attributes, String trigger) {
        // A null attribute map becomes an empty one, so GoalsManager never receives null.
        GoalsManager.getInstance().addGoal(goal, attributes != null ? attributes : new HashMap<String, Object>(), trigger);
    }

    public static void trigger(String trigger) {
        trigger(trigger, null);
    }

    /** Shows the campaign whose API trigger key is given; a deep link is opened first, as for a safe start. */
    public static void trigger(String trigger, String deepLink) {
        PromotionManager promoData = PromotionManager2.getInstance().getPromoData();
        List<WMPromotionObject> promotions = promoData == null ? null : promoData.getPromotionsByEventKey().get(trigger);
        // With no promotion for the key, or none loaded yet, nothing happens and the deep link is
        // not opened either.
        if (promotions == null || promotions.isEmpty()) {
            AbbiLog.info("No campaign with trigger key %s", trigger);
            return;
        }
        if (!TextUtils.isEmpty(deepLink)) {
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // Application context rather than from an Activity.
                application.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                // A deep link that no app can open is only logged; the campaign is still set
                // pending below.
                AbbiLog.error("ABBI_SDK | Error | No app can open the deep link");
            }
        }
        // Only the first promotion listed under the key is used, queued with the current time as
        // its trigger time.
        CampaignManager.getInstance().setPendingCampaign(promotions.get(0).getPromotionId(),
                CampaignTrigger.TriggerType.TRIGGER_API, System.currentTimeMillis(), trigger, null);
    }

    public static void addFlag(int flag) {
        flags.add(flag);
    }

    public static void setFlag(int flag) {
        // Every earlier flag is cleared, so afterwards the set holds just this one.
        flags.clear();
        flags.add(flag);
    }
}
