/*
 * Follows the host app's activity lifecycle to tell when the app moves between foreground and
 * background, and starts or stops an SDK session to match. startInspector must run first. It takes
 * the event tracker, registers the lifecycle callbacks and a configuration-change receiver, and
 * creates the per-activity map. onActivityStarted and onActivityStopped use that map to keep the
 * static sessionDepth count of started activities. initialize then applies the app definition,
 * starts a session, and either restores cached campaign data or fetches translations and then
 * campaigns from the server. Alongside this, the class counts dialog windows through reflection
 * and can install an uncaught-exception handler that reports the error before passing it on.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.collection.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInspector implements KeyboardVisibilityListener.KeyboardToggleListener, Application.ActivityLifecycleCallbacks {
    private static final String ERROR_MESSAGE = "message";

    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
     * produce one instance.
     */
    private static volatile AppInspector instance = null;
    private AppDefinition appConfig;
    private boolean appInBackground = true;
    private boolean sdkStarted = false;
    private boolean sessionActive = false;
    private boolean debugMode = false;
    private List<String> customTags;
    /**
     * Set in onActivityPaused from isChangingConfigurations and cleared in onActivityResumed, so
     * the stop/start pair of a rotation does not switch the app between background and foreground.
     */
    private boolean changingConfigs = false;
    /**
     * Static count of started activities; -1 means no activity has started yet. Because
     * onActivityStarted checks for 0 before lifting -1 to 0, the very first start never calls
     * setAppInBackground(false); that first session comes from initialize instead.
     */
    private static int sessionDepth = -1;
    private boolean reportingEnabled = false;
    private boolean enabled = true;
    private DialogMonitor dialogMonitor;
    private EventTracker eventTracker;
    private BroadcastReceiver configReceiver;
    private PromotionManager2 campaignManager = null;
    private PeriodicTasks periodicTasks;
    private WeakReference<Activity> currentActivity;
    private ShownEventListener sessionConfig;
    /**
     * Keyed by activity.toString(); the value is true while that instance is started, so each
     * instance lowers sessionDepth at most once per start.
     */
    private SimpleArrayMap<String, Boolean> activityDepths;
    /**
     * Captured in startInspector; handleUncaughtException delegates to it and stop puts it back as
     * the default.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private AppInspector() {
        customTags = new ArrayList<>();
        currentActivity = new WeakReference<>(null);
    }

    public static synchronized AppInspector getInstance() {
        if (instance == null) {
            instance = new AppInspector();
        }
        return instance;
    }

    /**
     * Reports the error only while a session is active, then waits one second. The finally block
     * always hands the throwable to the previous handler, or exits with status 1 when there is
     * none, even if the report or the sleep throws.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        AbbiLog.logThrowable(e);
        AbbiLog.error("==ERR Failed to init handleUncaughtException " + e.getLocalizedMessage());

        try {
            if (sessionActive && eventTracker != null) {
                eventTracker.sendErrorLog(thread, e);
            }
            Thread.sleep(1000); // Give the error event time to be sent.
        } catch (Exception e1) {
            // the previous handler is invoked in finally
        } finally {
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, e);
            } else {
                System.exit(1);
            }
        }
    }

    /**
     * Scans __ctx__.promotions and, for each promotion whose filter.pmode status is FILTER,
     * appends "- " plus its msg and two line separators. For example, two filtered promotions with
     * msgs a and b give "- a", blank, "- b", blank. An exception inside the loop ends the scan,
     * but whatever was built is still posted; an empty result posts nothing.
     */
    private void showSimulateErrors(JSONObject response) {
        JSONObject ctx = response.optJSONObject("__ctx__");
        JSONObject promotions = ctx.optJSONObject("promotions");

        StringBuilder builder = new StringBuilder();

        try {
            JSONArray promotionsIDs = promotions.names();
            if(promotionsIDs != null) {
                JSONObject promo;
                JSONObject filter;
                JSONObject pmode;
                String status;
                String msg;
                for (int i = 0; i < promotionsIDs.length(); ++i) {
                    // names() yields the promotion keys, which are cast to String to look up each
                    // promotion object.
                    promo = promotions.optJSONObject((String) promotionsIDs.get(i));
                    filter = promo.optJSONObject("filter");
                    pmode = filter.optJSONObject("pmode");

                    if (pmode == null) {
                        continue;
                    }
                    status = pmode.optString("status");
                    if (status.equals("FILTER")) {
                        msg = pmode.optString("msg");
                        builder.append("- ");
                        builder.append(msg);
                        builder.append(System.getProperty("line.separator"));
                        builder.append(System.getProperty("line.separator"));
                    }
                }
            }
        } catch (Exception e) {AbbiLog.logException(e);}

        AbbiLog.debug("simulate dialog \n" + builder);
        if (builder.length() != 0){
            Bundle data = new Bundle();
            data.putString(ERROR_MESSAGE, builder.toString());
            EventBus2.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", data);
        }
    }

    /**
     * Breadth-first search that uses the list as a FIFO queue. Only descendants are tested, never
     * the passed view itself; a child matches when its toString contains the internal DialogTitle
     * class name. The search returns false once the queue empties with no match.
     */
    private boolean hasDialogTitle(View view){
        List<View> queue = new ArrayList<>();
        queue.add(view);
        while (true) {
            View currentView = queue.remove(0);
            if (currentView instanceof ViewGroup) {
                ViewGroup vGroup = (ViewGroup) currentView;
                for (int i = 0; i < vGroup.getChildCount(); ++i) {
                    View child = vGroup.getChildAt(i);
                    if (child.toString().contains("com.android.internal.widget.DialogTitle")) {
                        return true;
                    } else {
                        queue.add(child);
                    }
                }
            }

            if (queue.isEmpty()) {
                break;
            }
        }
        return false;
    }

    /**
     * Synchronized because the lifecycle callbacks drive it. The new state is stored in Storage
     * first, so readers of the stored flag see the change before any session work runs.
     */
    private synchronized void setAppInBackground(boolean inBackground) {
        AbbiLog.debug("setAppInBackground");
        appInBackground = inBackground;
        Storage.getInstance().setAppInBackground(inBackground);

        if (inBackground) {
            // A background signal that arrives with no active session is ignored, so
            // onAppBackground fires at most once per session.
            if (sessionActive) {
                EventTracker.getInstance().onAppBackground();
                stopSession();
            }
        } else {

            // On return to the foreground: listeners are told first, then the user session is
            // re-initialised, then a session starts, and only after that is the tracker told the
            // app is in the foreground.
            Bundle data = new Bundle();
            data.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            EventBus2.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", data);

            UserData.getInstance().initSession();
            startSession();
            EventTracker.getInstance().onAppForeground();
        }
    }

    public void refreshPeriodicTasks() {
        if (this.periodicTasks != null) {
            periodicTasks.refresh();
        }
    }

    /**
     * Loads the multi language map when it is enabled, then fetches the campaigns.
     */
    private void loadTranslations() {
        // Both callbacks end in fetchCampaigns, so campaigns are fetched whether or not the
        // language map loads. onResponse is the failure path here; onResponseWithHeaders carries
        // the map.
        if (AppInspector.getInstance().getConfig().isMultiLanguageEnabled() && AppInspector.getInstance().getConfig().getMultilangUrl() != null) {
            AbbiLog.info("Fetching multi language map");

            eventTracker.getAppLanguages(AppInspector.getInstance().getConfig().getMultilangUrl(), new JsonCallback() {
                @Override
                public void onResponse(JSONObject object) {
                    AbbiLog.error("Fetching multi language map - httpCallCompletedWithError");

                    fetchCampaigns();
                }

                @Override
                public void onResponseWithHeaders(JSONObject object, Map<String, List<String>> headers) {
                    AbbiLog.debug("Fetching multi language map - httpCallCompletedWithOk");

                    if (object != null) {
                        campaignManager = PromotionManager2.getInstance();
                        TranslationStore.getInstance().loadTranslations(object);
                        // The map is cached only while StateManager is not active; initialize's
                        // cached path reads it back from TRANSLATION_DATA.
                        if (!StateManager.getInstance().isActive()) {
                            PersistentStore.getInstance().saveSecured("TRANSLATION_DATA",
                                    object instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject)object) : object.toString());
                        }
                    }

                    fetchCampaigns();
                }
            });
        } else {
            fetchCampaigns();
        }
    }

    /**
     * On failure, a null body is replaced by an empty object only so that it can be logged. The
     * existing promo data then handles the failure itself; when there is none, DATA_FETCHED is
     * posted directly.
     */
    private void fetchCampaigns() {
        AbbiLog.info("Fetching campaigns from server (getPromotions)");

        eventTracker.getPromotions(new JsonCallback() {
            @Override
            public void onResponse(JSONObject object) {
                if (object == null) {
                    object = new JSONObject();
                }
                AbbiLog.error("httpCallCompletedWithError() promotion request went wrong. error: "
                        + (object instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject)object) : object.toString()));
                campaignManager = PromotionManager2.getInstance();
                if (campaignManager.getPromoData() != null) {
                    campaignManager.getPromoData().handleLoadFailure();
                } else { // nothing fetched yet: still tell the waiters, as handleLoadFailure does
                    EventBus2.getInstance().post("walkme.sdk.DATA_FETCHED", null);
                }
            }

            @Override
            public void onResponseWithHeaders(JSONObject object, Map<String, List<String>> headers) {
                // On success, filtered promotions are reported first, then the data is stored with
                // false; initialize's cached path passes true instead.
                AppInspector.this.showSimulateErrors(object);
                campaignManager = PromotionManager2.getInstance();
                campaignManager.setPromoData2(object, false);
            }
        });
    }

    /**
     * Requires appConfig to be set. Any cap missing from getCaps() is printed as "Unknown".
     */
    private void logAppData() {
        AbbiLog.info("App data loaded successfully:\n" +
                "Max impressions in a session: " + appConfig.getCaps().optString("max_session_imps", "Unknown") + "\n" +
                "Max impressions of trigger API in a session: " + appConfig.getCaps().optString("max_session_api_imps", "Unknown") + "\n" +
                "Max impressions of static campaigns in a session: " + appConfig.getCaps().optString("max_session_static_imps", "Unknown") + "\n" +
                "Max impressions of happy moment campaigns in a session: " + appConfig.getCaps().optString("max_session_happy_moment_imps", "Unknown") + "\n" +
                "Power mode number of taps: " + appConfig.getNumOfTaps() + "\n" +
                "Power mode duration of tap: " + appConfig.getPowerModeInterval() + "\n");
    }

    /**
     * Listeners hear foreground=false before any cleanup. The current-activity reference is
     * dropped and the end time is stored in milliseconds. Exceptions and Errors are both caught,
     * and sessionActive is cleared in finally, so the flag is reset even if a step fails.
     */
    private void stopSession() {
        Bundle data = new Bundle();
        data.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        EventBus2.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", data);

        AbbiLog.debug("stopSession");
        try {
            PromotionRealtimeManager.getInstance().stopSampling2();
            currentActivity = null;
            EventTracker.getInstance().resetSession();
            Storage.getInstance().putValue(Storage.appPrefsName, "user.last_session_end_ts", System.currentTimeMillis());
        } catch (Exception | Error e) {
            AbbiLog.error("stopSession " + e.getLocalizedMessage());
        } finally {
            sessionActive = false;
        }
    }

    /**
     * Counters are cleared before sampling restarts. sessionActive is set in finally, so the
     * session counts as active even if the sampler fails.
     */
    private void startSession() {
        AbbiLog.debug("startSession");
        AbbiLog.debug("##### New Session #####");

        try {
            PromotionRealtimeManager.getInstance().clearCounters();
            PromotionRealtimeManager.getInstance().startSampling2();
        } catch (Exception | Error e) {
            AbbiLog.error("startSession " + e.getLocalizedMessage());
        } finally {
            sessionActive = true;
        }
    }

    /**
     * Must follow startInspector, which sets eventTracker. appConfig is assigned before
     * initEventQueue and logAppData because both read the definition.
     */
    public void initialize(AppDefinition config, boolean isProd) {
        appConfig = config;
        eventTracker.initEventQueue(); // built before the definition with the default limits: now with the definition's
        logAppData();

        StateManager.getInstance().start();

        ResourceCache.getInstance().init();

        EventFilter.getInstance().refresh();

        // Periodic tasks and plugin sync exist only when the definition has actions; the
        // monitoring listener exists only when it has monitoring.
        if (appConfig.getActions() != null) {
            periodicTasks = new PeriodicTasks(appConfig);
            new PluginDataSync().runPlugins(appConfig.getActions(), appConfig.getAttributes());
        }

        if (appConfig.getMonitoring() != null) {
            sessionConfig = new ShownEventListener(appConfig.getMonitoring());
        }

        startSession();

        if (isProd && !StateManager.getInstance().isSettingsVisible()) { // if the app started in prod mode, load the promotion data from the cache
            try {
                // Restoring needs cached promotions. Translations are loaded before setPromoData2,
                // so the campaigns are set up with them present; true marks the data as coming
                // from the cache. No server fetch happens on this path, even when the cache is
                // empty or reading it fails.
                JSONObject promoRes = PersistentStore.getInstance().readJson("PROMOTION_DATA");
                if (promoRes != null) {
                    campaignManager = PromotionManager2.getInstance();
                    JSONObject translations = PersistentStore.getInstance().readJson("TRANSLATION_DATA");
                    if (translations != null) {
                        TranslationStore.getInstance().loadTranslations(translations);
                    }
                    campaignManager.setPromoData2(promoRes, true);
                }
            } catch (Exception e) {
                AbbiLog.error(e.getLocalizedMessage());
            }
        } else { // Else fetch both the campaigns and translations from the server
            // The translation request and then the campaign request run asynchronously, so
            // eventTracker.startSession runs before they finish.
            loadTranslations();

            eventTracker.startSession();
        }
    }

    /**
     * A null argument is ignored, so the last known activity is kept.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity != null) {
            currentActivity = new WeakReference<>(activity);
        }
    }

    public void startInspector(String pMode, String pModeStage, Application application) {
        AbbiLog.info("App Inspector Started");

        eventTracker = EventTracker.getInstance();
        // Captured before installExceptionHandler can replace it, so the chained handler and stop
        // refer to the app's own handler.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        dialogMonitor = new DialogMonitor(ABBI.getContext());

        application.registerActivityLifecycleCallbacks(this);

        sdkStarted = true;
        UserData.getInstance().setPmode(pMode, pModeStage);

        // The receiver is registered once per instance; a later startInspector call finds it set
        // and skips registration.
        if (configReceiver == null) {
            configReceiver = new ConfigChangeReceiver();
            ABBI.getContext().registerReceiver(configReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        }

        // Recreated on each start, which clears the started flags of any earlier run.
        activityDepths = new SimpleArrayMap<>();

        // Replays a resume for an activity recorded before the callbacks were registered, so the
        // dialog monitor and view tracking see it.
        if (currentActivity != null && currentActivity.get() != null) {
            onActivityResumed(currentActivity.get());
        }
    }

    public void addCustomTags(List<String> tags) {
        customTags.addAll(tags);
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public void clearDialogs() {
        dialogMonitor.stopTracking();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        reportingEnabled = visible;
    }

    public void refreshDialogs() {
        dialogMonitor.stopTracking();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });
    }

    public AppDefinition getConfig() {
        return appConfig;
    }

    /**
     * Falls back to ActivityHelper and caches that result; it can still return null.
     */
    public Activity getCurrentActivity() {
        if (currentActivity != null && currentActivity.get() != null) {
            return currentActivity.get();
        } else {
            Activity currentActivity =  ActivityHelper.getCurrentActivity();
            setCurrentActivity(currentActivity);
            return currentActivity;
        }
    }

    /**
     * Reads the window manager's global object and its mViews field through reflection; the field
     * may be an array or an ArrayList, and both are handled. Each root view whose tree holds a
     * dialog title adds one to the base of 1. For example, three windows with one dialog give 2.
     * Any failure is logged and the count reached so far is returned.
     */
    public int getViewRootViewsCount() {
        int count = 1; // the root view is always counted
        try {
            Object wManager = ABBI.getApp().getSystemService("window");
            Field globalField = wManager.getClass().getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object wGlobal = globalField.get(wManager);
            Field viewField = wGlobal.getClass().getDeclaredField("mViews");
            viewField.setAccessible(true);
            Object vItem = viewField.get(wGlobal);

            if (vItem != null) {
                if(vItem instanceof Object[]) {
                    for (int i = 0; i < ((Object[])vItem).length; ++i) {
                        if (hasDialogTitle((View)((Object[])vItem)[i])) {
                            ++count;
                        }
                    }
                } else if (vItem instanceof ArrayList){
                    for (int i = 0; i < ((ArrayList)vItem).size(); ++i) {
                        if (hasDialogTitle((View)((ArrayList)vItem).get(i))) {
                            ++count;
                        }
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            AbbiLog.error("===ERR NoSuchFieldException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            AbbiLog.error("===ERR IllegalAccessException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (Exception e) {
            AbbiLog.error("===ERR Exception on getViewRootViewsCount " + e.getLocalizedMessage());
        }

        return count;
    }

    public boolean isSdkStarted() {
        return sdkStarted;
    }

    /**
     * Ends the session, stops dialog tracking and drops the periodic tasks, then restores the
     * exception handler captured in startInspector.
     */
    public void stop() {
        stopSession();
        sdkStarted = false;
        refreshDialogs();
        periodicTasks = null;
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each fallback value applies only until initialize sets appConfig.
     */
    public int getSessionTimeout() {
        return appConfig != null ? appConfig.getPowerModeInterval() : 5000;
    }

    public int getPowerModeTaps() {
        return appConfig != null ? appConfig.getNumOfTaps() : 5;
    }

    public int getPowerModeTapLimit() {
        return appConfig == null ? 5 : appConfig.getOfflineDays();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AbbiLog.info("onActivityCreated : " + activity.getClass().getName());
        // Tracks the newest activity even before it is started or resumed.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AbbiLog.info("onActivityDestroyed : " + activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String canonicalName = activity.getClass().getCanonicalName();
            AbbiLog.debug("onActivityPaused() for activity: %s", canonicalName);

            EventBus2.getInstance().post("walkme.sdk.ACTIVITY_PAUSED", null);

            // The listed ad activity class is excluded from dialog monitoring here and in
            // onActivityResumed.
            if (!("com.google.android.gms.ads.AdActivity".equals(canonicalName)) && dialogMonitor != null) {
                dialogMonitor.activityEnding(activity);
            }

            // Records whether this pause belongs to a configuration change, so the stop and start
            // that follow do not toggle the background state.
            changingConfigs = activity.isChangingConfigurations();
        } catch (Exception e) {
            AbbiLog.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            currentActivity = new WeakReference<>(activity);
            String canonicalName = activity.getClass().getCanonicalName();
            AbbiLog.debug("onActivityResumed -- sessionDepth :  " + sessionDepth);

            if (!("com.google.android.gms.ads.AdActivity".equals(canonicalName)) && dialogMonitor != null) {
                dialogMonitor.activityStarting(activity);
            }

            // Reports a view transition for each resume, including the replay from startInspector.
            EventTracker.getInstance().sendViewTransition(currentActivity.get());

            EventBus2.getInstance().post("walkme.sdk.ACTIVITY_RESUMED", null);

            AbbiLog.debug("onActivityResumed-- sessionDepth :  " + sessionDepth);
            changingConfigs = false;

            // The keyboard listener calls back into onVisibilityChanged, which sets
            // reportingEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                KeyboardVisibilityListener.addListener(currentActivity, this);
            }
        } catch (Exception e) {
            AbbiLog.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AbbiLog.info("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AbbiLog.info("onActivityStarted : " + activity.getClass().getName());
          /* Must Handle the deep link data*/
        try {
            String key = activity.toString(); // per instance: two of one class are two started activities
            currentActivity = new WeakReference<>(activity);

            // Example: with the app in the background and sessionDepth at 0, starting an activity
            // brings it to the foreground and depth becomes 1. During a rotation, the old
            // instance's stop takes depth to 0 without going to the background, and the new
            // instance's start sees changingConfigs and skips the foreground step.
            if (!changingConfigs && sessionDepth == 0) {
                setAppInBackground(false);
            }

            if (sessionDepth < 0) {
                sessionDepth = 0;
            }

            activityDepths.put(key, true);
            sessionDepth++;

            AbbiLog.debug("onActivityResumed-- sessionDepth :  " + sessionDepth);

           // The extra marks the intent as handled, so starting the activity again with the same
           // intent does not replay the deep link.
           if(!activity.getIntent().hasExtra("wm__DONE"))
           {
               DeepLinkHandler.handleDeepLink(activity.getIntent());
               activity.getIntent().putExtra("wm__DONE",0);
           }

        } catch (Exception e) {
            AbbiLog.error("cant handle with getIntent " + e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String key = activity.toString(); // per instance: two of one class are two started activities

            // Only an instance marked as started lowers the count, so a repeated stop or a stop
            // without a recorded start leaves sessionDepth unchanged.
            if (activityDepths != null && activityDepths.containsKey(key) && activityDepths.get(key)) {
                sessionDepth--;
                activityDepths.put(key, false);
            }

            AbbiLog.debug("onActivityStopped-- sessionDepth : " + sessionDepth);

            // The app goes to the background only when no started activity remains, no
            // configuration change is under way, and the stopped activity is the current one
            // (compared by toString).
            if (!changingConfigs && sessionDepth == 0 && currentActivity.get() != null && activity.toString().equals(currentActivity.get().toString())) {
                setAppInBackground(true);
            }

            AbbiLog.info("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception e) {
            AbbiLog.error("Error: %s", e.toString());
        }
    }

    /**
     * Both impression fallbacks apply only until initialize sets appConfig.
     */
    public int getMaxSessionImpressions() {
        return appConfig == null ? 1000 : appConfig.getOfflineFiles();
    }

    public int getMaxStaticImpressions() {
        return appConfig == null ? 10 : appConfig.getOfflineRecords();
    }

    public List<String> getCustomTags() {
        return customTags;
    }
}
