/*
 * Builds analytics events from screen changes, UI interactions, goals and app lifecycle calls, and
 * posts them as JSON to the stats server's "events" endpoint. When an event post fails, the
 * payload is queued in an OfflineEventStore. Queued events are resent as batches after the
 * data-fetched bus message or after a queued batch is delivered. A single shared ScreenTracker
 * holds the current view path. Each screen-change entry point stores the old path in pendingView,
 * updates the tracker, and calls sendViewTransitionData. That method compares the two paths and
 * only then updates previousView, the bounded view path, the view counts and the per-view timing
 * before sending. The same AbbiApi client also fetches the app config, promotions and language
 * lists, and these requests pass results straight to the caller's JsonCallback.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that listens to the internal event bus and, once the JS bridge has loaded, to web-view
 * screen changes.
 */
public class EventTracker implements EventBus2.EventBusListener, WMJsBridgeInterface.ScreenListener {

    /**
     * Created lazily by getInstance and replaced by reset.
     */
    private static EventTracker instance;
    public AbbiApi apiClient;
    /**
     * Starts false, so sendEvent drops every event until setTrackingEnabled(true). Error logs,
     * promotion, config and language requests do not check this flag.
     */
    private boolean enabled = false;

    /**
     * Visit count per raw view path string. initState seeds it with the starting path, and
     * isViewRevisited reads it.
     */
    private HashMap<String, Integer> viewCounts;

    private ScreenTracker currentView;
    /**
     * Hashed view paths with the seconds spent in each, capped at 20 entries and encoded into the
     * "path" field.
     */
    private ArrayList<PathElement> viewPath;
    /**
     * Interaction labels stamped with the session seconds at the moment of the action, capped at
     * 20 entries and encoded into "action_path".
     */
    private ArrayList<PathElement> actionPath;
    /**
     * Kept across initState calls, because initState only creates a queue when this field is null.
     */
    private OfflineEventStore eventQueue;

    /**
     * Path of the view that was left at the last real transition, sent as "from_view" and
     * "prev_view".
     */
    private String previousView;
    /**
     * Path captured just before the tracker changes. Every caller of sendViewTransitionData sets
     * it first, so the comparison there sees old against new.
     */
    private String pendingView;
    /**
     * Number of entries appended to viewPath. It is decremented whenever the oldest entry is
     * dropped, so it stays at most 20.
     */
    private int viewsCount;
    /**
     * Consecutive resend attempts of the current queued batch. sendEventsWithRetry resets it to 0
     * after a delivered batch.
     */
    private int retryCount;

    private EventTracker() {
        initState();
    }

    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }


    /**
     * Joins the elements as name:seconds separated by '|' and then cuts the trailing '|'. For
     * example, elements (A,3) and (B,0) become "A:3|B:0", and an empty list gives "".
     */
    private String encodePath(ArrayList<PathElement> mPathArray) {
        StringBuilder encodedPath = new StringBuilder();
        try {
            for (int i = 0; i < mPathArray.size(); i++) {
                PathElement viewElement = mPathArray.get(i);
                encodedPath.append(viewElement.getElementName()).append(':').append(viewElement.getSecondsInElement()).append('|');
            }
            if (encodedPath.length() > 1) {
                encodedPath.setLength(encodedPath.length() -1);
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to getCodedUserPath" + e.getLocalizedMessage());
        }
        return encodedPath.toString();
    }

    /**
     * A null or empty name adds nothing. The stored seconds are the session duration at the time
     * of the action, not the time spent in the current view.
     */
    private void addActionToPath(ElementType elementType, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        try {
            int secondsInView = (int) UserData.getInstance().getSessionDurationSeconds();
            String elementName = createInteractionLabel(elementType, name);
            PathElement pathElement = new PathElement(elementName, secondsInView);

            actionPath.add(pathElement);
            // When the 21st entry is added, the oldest one is removed, so the last 20 actions
            // remain.
            if (actionPath.size() > 20) {
                actionPath.remove(0);
            }
        } catch (Exception e) {
            AbbiLog.debug("===ERR addActionToPath " + e.getLocalizedMessage());
        }
    }


    /**
     * Posts a batch array read from the queue. The failure callback resends the same array while
     * the counter is below 5. The success callback removes the oldest stored file and reads the
     * queue again, so sending continues until readEvents returns null.
     */
    private void sendEventsWithRetry(final JSONArray eventsJson) {
        apiClient.postAsync(eventsJson,apiClient.getStatsUrl() + "events", new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Retries up to 5 times while the failure carries a response.
                if (response != null && retryCount < 5) {
                    retryCount++;
                    sendEventsWithRetry(eventsJson);
                }
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                // The file is deleted before the next read so that the following
                // resendQueuedEvents call sees the queue after this batch is gone.
                eventQueue.deleteOldestFile();
                retryCount = 0;
                resendQueuedEvents();
            }
        });
    }


    private String createInteractionLabel(ElementType elementType, String name) {
        StringBuilder elementBuilder = new StringBuilder();
        try {
            elementBuilder.append(Crc32Hasher.hash(currentView.getCurrentPath()));
            elementBuilder.append(elementType.getTag());
            elementBuilder.append(Crc32Hasher.hash(name));
        } catch (Exception e) {
            AbbiLog.error("==ERR Failed to createInteractionLabel " + e.getLocalizedMessage());
        }
        return elementBuilder.toString();
    }

    /**
     * The new instance runs initState. It gets its own api client, empty paths, its own bus
     * registration and a new event queue, because its eventQueue field starts as null.
     */
    public static void reset() {
        instance = null;
        getInstance();
    }

    /**
     * Fills the user JSON with the mode, view, path, session and network fields, merges in the
     * carried fields, and posts the result to "events". A follow-up post to "users" carries the
     * attributes built from the same payload. A failed post puts the payload in the offline queue.
     */
    private void sendEvent(final EventType eventType, JSONObject carriedPayload) {

        // Events sent while tracking is disabled are dropped without being queued.
        if (!enabled) {
            return;
        }

        // When a config exists, event names listed among its custom tags are suppressed.
        if (AppInspector.getInstance().getConfig() != null && AppInspector.getInstance().getCustomTags().contains(eventType.getEventName())) {
            return;
        }

        final JSONObject payload = UserData.getInstance().toJson();
        try {
            // The first matching state wins, in this order: bubble preview gives "pm_preview",
            // visible settings gives "pm_simulate", active gives "pm", and anything else gives
            // "player".
            if (StateManager.getInstance().isShowingBubble()) {
                payload.put("mode", "pm_preview");

            } else if (StateManager.getInstance().isSettingsVisible()) {
                payload.put("mode", "pm_simulate");

            } else if (StateManager.getInstance().isActive()) {
                payload.put("mode", "pm");
            } else {
                payload.put("mode", "player");
            }

            payload.put("type", eventType.getEventName());
            // The tracker has already moved to the new view by this point, so "to_view" is the
            // destination path and "from_view" is the view just left.
            payload.put("to_view", currentView.getCurrentPath());
            payload.put("from_view", previousView);
            payload.put("views_cnt", viewsCount);
            payload.put("path", encodePath(viewPath));
            payload.put("action_path", encodePath(actionPath));
            payload.put("session_id", UserData.getInstance().getSessionId());
            // Single quotes are stripped from the quoted pdr here, whereas sendErrorLog sends it
            // unchanged.
            payload.put("pdr", UserData.getInstance().getQuotedPdr().replace("\'",""));
            payload.put("ssid", UserData.getInstance().getSsid());
            payload.put("timezone", UserData.getInstance().getTimezone());
            payload.put("network", UserData.getInstance().getNetworkType());
            // The goals list is turned into one string by joinTail, using a limit of 20 and the
            // '|' separator.
            payload.put("goals", ActivityHelper.joinTail(UserData.getInstance().getAppDefinition().getGoals(), 20, "|"));
            payload.put("view_duration", getViewDuration());
            payload.put("offline", "0");
            payload.put("multi_lang", AppInspector.getInstance().getConfig() != null ? AppInspector.getInstance().getConfig().getMultilangName() : null);
            // Carried fields are merged last, so a carried key replaces a built-in field of the
            // same name. For example, a carried "type" would overwrite the event name.
            if (carriedPayload != null) {
                final Iterator iter = carriedPayload.keys();
                while (iter.hasNext()) {
                    final String key = (String) iter.next();
                    final Object value = carriedPayload.opt(key);
                    payload.put(key, value);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }

        // On failure the payload is queued. An APP_ENTERED_BG event flushes the queue on both
        // success and failure.
        apiClient.postAsync((Object) payload,apiClient.getStatsUrl() + "events", new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("Couldn't send \"%s\" event to server", eventType.getEventName());
                if (payload != null) {
                    eventQueue.addEvent(payload);
                    if (eventType == EventType.APP_ENTERED_BG) {
                        eventQueue.flushEvents();
                    }
                }
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.info("\"%s\" event was sent to server", eventType.getEventName());
                if (eventType == EventType.APP_ENTERED_BG) {
                    eventQueue.flushEvents();
                }
            }
        });

        // The user payload is built from the event payload and posted only when it is not null and
        // "users" is not a suppressed custom tag. On failure it goes into the same queue as
        // events.
        try {
            final JSONObject userPayload = UserData.getInstance().getUserAttributes().buildUserPayload(payload);
            if (userPayload != null && (AppInspector.getInstance().getConfig() == null || !AppInspector.getInstance().getCustomTags().contains("users"))) {
                apiClient.postAsync((Object) userPayload, apiClient.getStatsUrl() + "users", new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AbbiLog.error("sendViewTransition FAILED");
                        eventQueue.addEvent(userPayload);
                    }

                    @Override
                    public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                        AbbiLog.info("\"users\" event was sent to server (atts: %s)", UserData.getInstance().getUserAttributes().getAttributes());
                    }
                });
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }

    }

    /**
     * A missing or non-positive count restarts at 1. Otherwise the count goes up by one.
     */
    private void incrementViewCount(String id) {
        Integer count = viewCounts.get(id);
        if (count == null || count < 1) {
            viewCounts.put(id, 1);
        }else {
            viewCounts.put(id, count + 1);
        }
    }

    /**
     * Resets view tracking to a fresh tracker and counts its starting path once. The event queue
     * already in place is kept.
     */
    private void initState() {
        apiClient = new AbbiApi();
        viewPath = new ArrayList<>();
        actionPath = new ArrayList<>();
        viewCounts = new HashMap<>();
        currentView = new ScreenTracker();
        incrementViewCount(currentView.getCurrentPath());
        previousView = "";
        viewsCount = 0;
        retryCount = 0;

        // The data-fetched key triggers a resend of queued events, and the bridge-loaded key
        // subscribes this object to web screen changes; see onBusEvent.
        EventBus2.getInstance().register(this, "walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");

        if (eventQueue == null) {
            initEventQueue();
        }
    }
    /**
     * Package-private. It rebuilds the queue with the tap and impression limits currently reported
     * by AppInspector.
     */
    void initEventQueue() {
        int tapLimit = AppInspector.getInstance().getPowerModeTapLimit();
        int sessionMax = AppInspector.getInstance().getMaxSessionImpressions();
        int staticMax = AppInspector.getInstance().getMaxStaticImpressions();
        if (eventQueue != null) {
            eventQueue.flushEvents(); // a restart keeps the events pending in the old queue
        }
        eventQueue = new OfflineEventStore(tapLimit, sessionMax, staticMax);
    }

    /**
     * A null result means nothing is stored, so nothing is sent.
     */
    private void resendQueuedEvents() {
        JSONArray eventsJson = eventQueue.readEvents();
        if (eventsJson != null){
            sendEventsWithRetry(eventsJson);
        }
    }

    /**
     * The steps run in order. First the view being left gets its duration on the last path entry,
     * then the new view is appended and counted, then the event is sent, and only then is the
     * timing baseline moved. For example, with a counter of 10 and 25 session seconds, the event
     * carries view_duration 15 and the counter becomes 25.
     */
    private synchronized void sendViewTransitionData() {
        try {
            // When the path did not change, for example when the same activity is shown again,
            // nothing is recorded.
            if (!pendingView.equals(currentView.getCurrentPath())) {
                previousView = pendingView;
                PromotionRealtimeManager.getInstance().updateLastSampledTimestamp();
                updatePreviewTime();
                addViewToPath();
                incrementViewCount(currentView.getCurrentPath());
                sendEvent(EventType.VIEW_TRANSITION, null);
                updateTimeInView();
                PromotionManager2.getInstance().updateDynamicPromotions();
            }
        } catch (Exception e) {
            AbbiLog.error("===ERR " + "sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /**
     * Appends the hash of the current path with 0 seconds. updatePreviewTime fills in the real
     * seconds when the view is left. An empty path is not added.
     */
    private void addViewToPath() {
        try{
            if (currentView == null || currentView.getCurrentPath().isEmpty()) {
                return;
            }
            String viewName = currentView.getCurrentPath();
            int secondsInView = 0;

            PathElement pathElement = new PathElement(Crc32Hasher.hash(viewName), secondsInView);
            viewPath.add(pathElement);
            viewsCount++;

            if (viewPath.size() > 20) {
                viewPath.remove(0);
                viewsCount--;
            }
        } catch (Exception e) {
            AbbiLog.error("===ERR addViewToPath " + e.getLocalizedMessage());
        }
    }

    /**
     * Writes the elapsed time since the last transition onto the newest path entry, which is still
     * the view being left. An empty path is skipped.
     */
    private void updatePreviewTime() {
        try {
            int lastIndex = viewPath.size() - 1;

            if (lastIndex != -1) {
                int secondsInView = getViewDuration();
                PathElement pathElement = viewPath.get(lastIndex);
                pathElement.setSecondsInElement(secondsInView);
            }
        } catch (Exception e) {
            AbbiLog.error("===ERR updatePreviewTime " + e.getLocalizedMessage());
        }
    }

    /**
     * Stores the current session seconds as the baseline that getViewDuration subtracts.
     */
    private void updateTimeInView() {
        try {
            int secondsInView = (int) UserData.getInstance().getSessionDurationSeconds();
            UserData.getInstance().setSessionCounter(secondsInView);
        } catch (Exception e) {
            AbbiLog.error("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    /**
     * The old path is captured before setListViewPath changes it, so the transition compares the
     * list position against the previous screen.
     */
    public void sendListOrRecyclerViewTransition(final int visibleItemPosition) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            pendingView = currentView.getCurrentPath();
            currentView.setListViewPath(visibleItemPosition, activity);
            sendViewTransitionData();
        } catch (Exception e) {
            AbbiLog.error("===ERR " + "sendListOrRecyclerViewTransition"+ e.getMessage());
        }
    }

    /**
     * Requests promotions/{id} with the revision id added to the user JSON. On success the base64
     * "content" field is decoded as UTF-8 JSON and enriched with revision_id (defaulting to "-1"),
     * steps_filter, start_point and elements when present. The result is handed to the caller's
     * success callback.
     */
    public void getPromotion(long promoId, String promoRevisionId, final JsonCallback callback) {
        final JSONObject payload = UserData.getInstance().toJson();
        try {
            payload.put("revision_id", promoRevisionId);
        } catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
            apiClient.getAsync(payload,apiClient.getApiUrl() + "promotions/" + promoId, false, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    AbbiLog.error("getPromotions FAILED");
                    callback.onResponse(response);
                }

                @Override
                public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                    AbbiLog.debug("getPromotions Success");

                    try {
                        // For a missing key, optString gives an empty string rather than null.
                        String rawContent = response.optString("content");
                        if (rawContent != null) {
                            byte[] contentBytes = Base64.decode(rawContent.getBytes(), Base64.DEFAULT);
                            String content = new String(contentBytes, "UTF-8");
                            JSONObject promo = JSONObjectInstrumentation.init(content);
                            promo.put("revision_id", response.optString("revision_id",  "-1"));
                            JSONObject stepsFilter = response.optJSONObject("steps_filter");
                            if (stepsFilter != null) {
                                promo.put("steps_filter", stepsFilter);
                            }
                            JSONObject startPoint = response.optJSONObject("start_point");
                            if (startPoint != null) {
                                promo.put("start_point", startPoint);
                            }
                            JSONObject elements = response.optJSONObject("elements");
                            if (elements != null) {
                                promo.put("elements", elements);
                            }
                            callback.onResponseWithHeaders(promo, headers);
                        }
                    } catch (Exception e) {
                        // Promo didn't parse; send the response without the promo json.
                        AbbiLog.error(e.getMessage());
                        // A decode or parse failure routes the raw server response to the caller's
                        // failure callback.
                        callback.onResponse(response);
                    }
                }
            });
    }

    /**
     * Uses the "promotionsSelfHosted" path when the client is self-hosted and "promotions"
     * otherwise. Both callback outcomes are forwarded as they are.
     */
    public void getPromotions(final JsonCallback callback) {
        final JSONObject payload = UserData.getInstance().toJson();

        String url = apiClient.getApiUrl() + "promotions";
        if (apiClient.isSelfHosted()) {
            url = apiClient.getApiUrl() + "promotionsSelfHosted";
        }

        AbbiLog.debug("getPromotions Event-manager");

        apiClient.getAsync(payload,url, false, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("getPromotions FAILED Event-manager");
                callback.onResponse(response);
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.info("getPromotions Success Event-manager");
                callback.onResponseWithHeaders(response, headers);
            }
        });
    }

    /**
     * The action is recorded in the action path before the event is built, so the event's
     * "action_path" already includes this interaction.
     */
    public void sendInteraction(ElementType elementType, String viewID, String viewClassName) {
        addActionToPath(elementType, viewID);
        try {
            JSONObject carriedPayload = new JSONObject();
            carriedPayload.put("element", elementType);
            carriedPayload.put("label", createInteractionLabel(elementType, viewID));
            carriedPayload.put("loc_label", viewClassName);
            sendEvent(EventType.INTERACTION, carriedPayload);
        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * Forwards to sendEvent unchanged, so it follows the same enabled and custom-tag checks.
     */
    public void trackEvent(EventType eventType, JSONObject carriedPayload) {
        sendEvent(eventType, carriedPayload);
    }

    /**
     * The highlighter is told about the new path before the transition event is sent.
     */
    public synchronized void sendViewTransition(Activity activity) {
        try {
            pendingView = currentView.getCurrentPath();
            currentView.setCurrentScreen(activity);
            ElementHighlighter.getInstance().onViewChanged(currentView.getCurrentPath());
            sendViewTransitionData();
        } catch (Exception e) {
            AbbiLog.error("===ERR " + "sendViewTransition" + e.getMessage());
        }
    }

    /**
     * Toggles whether the tracker includes the web path in the current path.
     */
    public void setPreviewEnabled(Boolean value) {
        currentView.setIncludeWebPath(value);
    }

    /**
     * With an empty URL nothing is requested and the callback is not invoked.
     */
    public void getAppLanguages(String languagesUrl, final JsonCallback callback) {
        if (!TextUtils.isEmpty(languagesUrl)) {
            apiClient.getAsync(null, languagesUrl, true,  new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    AbbiLog.error("getAppLanguages FAILED Event-manager");
                    callback.onResponse(response);
                }

                @Override
                public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                    AbbiLog.info("getAppLanguages Success Event-manager");
                    callback.onResponseWithHeaders(response, headers);
                }
            });
        }
    }

    /**
     * Keys other than the two registered in initState are ignored.
     */
    @Override
    public void onBusEvent(String key, Bundle payload) {
        switch (key) {
            case "walkme.sdk.DATA_FETCHED":
                resendQueuedEvents();
                break;
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                ScreenListenerManager.getInstance().addScreenListener(this);
                break;
        }
    }

    /**
     * Sends OB_ITM_COMPLETED carrying the promotion id, the item id as goal_id, and the item type
     * as trigger.
     */
    public void sendOnboardingItemCompleted(String itemId, Long promoId, String itemType) {
        try {
            JSONObject carriedPayload = new JSONObject();
            carriedPayload.put("promotion_id", promoId);
            carriedPayload.put("goal_id", itemId);
            carriedPayload.put("trigger", itemType);
            sendEvent(EventType.OB_ITM_COMPLETED, carriedPayload);
        } catch (Exception e) {
            AbbiLog.error("failed to send OB event " + e.getMessage());
        }
    }

    /**
     * Builds a payload with "__attributes__" (an empty object when none are given), goal_id and an
     * optional trigger, and sends it as a GOAL event. While settings are visible, a simulated
     * goal-reached message is also posted on the bus.
     */
    public void sendGoal(String goalId, JSONObject eventCustomData, String trigger) {
        try {
            if (StateManager.getInstance().isSettingsVisible()) {
                Bundle b = new Bundle();
                b.putString("goalName", goalId);
                EventBus2.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", b);
            }

            if (eventCustomData == null) {
                eventCustomData = new JSONObject();
            }
            JSONObject data = new JSONObject();
            data.put("__attributes__", eventCustomData);
            data.put("goal_id", goalId);
            if (trigger != null) {
                data.put("trigger", trigger);
            }

            JSONObject payload = UserData.getInstance().toJson();

            // The user JSON is filled here as well, and sendEvent merges it field by field over
            // its own payload.
            final Iterator iter = data.keys();
            while (iter.hasNext()) {
                final String key = (String)iter.next();
                if (key.equals("__attributes__")) {
                    payload.put("__attributes__", data.optJSONObject("__attributes__"));
                } else {
                    // optString stores each non-attribute value as a string.
                    payload.put(key, data.optString(key,"-1"));
                }
            }

            sendEvent(EventType.GOAL, payload);

            // The goal is added after sending, so the "goals" field of this event lists only the
            // earlier goals.
            UserData.getInstance().getAppDefinition().getGoals().add(goalId);
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Posts to "logs" without checking the enabled flag, and a failed post is not queued.
     */
    public void sendErrorLog(Thread t, Throwable ex) {
        final JSONObject payload = UserData.getInstance().toJson();

        try {
            payload.put("thread", t);
            payload.put("log_type", "Error");
            payload.put("msg_type", ex.getClass().getName());
            payload.put("msg_name", ex.getMessage());
            payload.put("pdr", UserData.getInstance().getQuotedPdr());
            payload.put("ssid", UserData.getInstance().getSsid());
            payload.put("timezone", UserData.getInstance().getTimezone());
            payload.put("network", UserData.getInstance().getNetworkType());
            payload.put("view_duration", getViewDuration());
            StringBuilder stringBuilder = new StringBuilder();
            // At most the top 20 stack frames are kept, each followed by "-->".
            for (int i = 0 ; i < 20 && i < ex.getStackTrace().length; i++) {
                stringBuilder.append(ex.getStackTrace()[i]).append("-->");
            }
            payload.put("msg_content", stringBuilder.toString());
            payload.put("cur_view", currentView.getCurrentPath());
            payload.put("prev_view", previousView);
            payload.put("path", encodePath(viewPath));
            payload.put("action_path", encodePath(actionPath));
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.error("==ERR Failed to send error log " + ex.getLocalizedMessage());
        }

        apiClient.postAsync((Object) payload,apiClient.getStatsUrl() + "logs", new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("sendErrorLog FAILED");
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.info("sendErrorLog Success");
            }
        });
    }

    @Override
    public void onScreenElementClicked2(String clickedElementId) {
        // Web element clicks are not tracked.
    }

    @Override
    public void onVisibilitiesChanged(HashMap<String, WMJsBridgeInterface.Visibility> elements) {
        // Visibility changes are not tracked.
    }

    /**
     * A null id is ignored. Otherwise the screen name derived from the id becomes the tracker's
     * web path, and the usual transition check runs.
     */
    @Override
    public void onScreenChanged(String newScreenId) {
        if (newScreenId != null) {
            String webViewScreenId = ActivityHelper.getScreenName(newScreenId);
            pendingView = currentView.getCurrentPath();
            currentView.setWebPath(webViewScreenId);
            ElementHighlighter.getInstance().onViewChanged(currentView.getCurrentPath());
            sendViewTransitionData();
        }
    }

    /**
     * Records the current path as previous and clears the web path without sending a transition
     * event. pendingView is left unchanged.
     */
    @Override
    public void onBridgeUnloaded2() {
        previousView = currentView.getCurrentPath();
        currentView.setWebPath((String)null);
    }

    /**
     * Only the counter is reset, and viewPath keeps its entries. As a result, the SESSION_STARTED
     * event reports views_cnt 0.
     */
    public void startSession() {
        viewsCount = 0;
        sendEvent(EventType.SESSION_STARTED, null);
    }

    public void stopSession() {
        sendEvent(EventType.SESSION_STOPPED, null);
    }

    /**
     * Gates every event that goes through sendEvent.
     */
    public void setTrackingEnabled(boolean value) {
        enabled = value;
    }

    /**
     * In sendEvent this event type also flushes the offline queue.
     */
    public void onAppBackground() {
        sendEvent(EventType.APP_ENTERED_BG, null);
    }

    public void onAppForeground() {
        sendEvent(EventType.APP_ENTERED_FG, null);
    }

    /**
     * Returns true when the stored seen timestamp is later than the session start, meaning the
     * promo was seen during this session. No stored value gives false.
     */
    public boolean hasSeenPromo(long promoId) {
        long time = UserData.getInstance().getSessionStartTime();
        Long i = (Long) Storage.getInstance().getValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));

        return i != null && i > time;
    }

    /**
     * An empty id or an exception gives false.
     */
    public boolean isOnScreen(String screenId) {
        boolean isOnScreen = false;
        try {
            if (!TextUtils.isEmpty(screenId)) {
                String currentScreen = getCurrentView();
                isOnScreen = screenId.equals(currentScreen);
            }
        }catch (Exception e) {
            AbbiLog.error("failed to check screen "+e.getMessage());
        }
        return isOnScreen;
    }

    /**
     * The old path is captured before setTabbedViewPath replaces it.
     */
    public void sendTabbedViewTransition(final int currentTabIndex) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            pendingView = currentView.getCurrentPath();
            currentView.setTabbedViewPath(currentTabIndex, activity);
            sendViewTransitionData();
        } catch (Exception e) {
            AbbiLog.error("===ERR " + "sendTabbedViewTransition" + e.getMessage());
        }
    }

    /**
     * Applies any stored redirect URLs before requesting "apps". When a failure response carries
     * "locations", those URLs are stored and applied, and the request is issued again. Any other
     * failure goes to the caller.
     */
    public void fetchSdkConfig(final JsonCallback callback) {
        final JSONObject payload = UserData.getInstance().toJson();


        try {
            String urlsConfig = Storage.getInstance().getUserString("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(urlsConfig)) {
                JSONObject urlsConfigJson = JSONObjectInstrumentation.init(urlsConfig);
                AbbiApi.applyServerUrls(urlsConfigJson);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }

        String url = apiClient.getApiUrl() + "apps";

        apiClient.getAsync(payload,url, false, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("getIsSDKEnabled FAILED");
                try {
                    if (response == null) {
                        callback.onResponse(response);

                    } else {
                        if (response.optJSONObject("locations") != null) {
                            JSONObject urlsConfig = response.optJSONObject("locations");
                            if (urlsConfig != null ) {
                                // urlsConfig is declared as a JSONObject, so the second branch of
                                // this condition is the one used.
                                String s = !(urlsConfig instanceof JSONObject)?urlsConfig.toString():JSONObjectInstrumentation.toString((JSONObject) urlsConfig);
                                Storage.getInstance().putValue("APP_URL_REDIRECT_GDPR", "env", s);
                                AbbiApi.applyServerUrls(urlsConfig);
                            }
                            // The request is repeated with the same callback, using the URLs
                            // applied just above.
                            fetchSdkConfig(callback);
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (Exception e) {
                    AbbiLog.error("getIsSDKEnabled FAILED " + e.getLocalizedMessage());
                    callback.onResponse(response);
                }
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("getIsSDKEnabled Success");
                String err = response.optString("err");
                // Only the two listed codes produce a log message. The response is passed to the
                // success callback whatever "err" contains.
                if (err != null) {
                    if (err.equals("200814")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                        AbbiLog.error("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    } else if (err.equals("090218")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Application key not found");
                        AbbiLog.error("ABBI_SDK | Error | Application key not found");
                    }
                }
                callback.onResponseWithHeaders(response, headers);
            }
        });
    }

    public void logEvent(EventType eventType, JSONObject carriedPayload) {
        sendEvent(eventType, carriedPayload);
    }

    /**
     * Rebuilds state through initState and then seeds viewPath with the new tracker's path, so
     * viewsCount starts at 1 when that path is not empty.
     */
    public void resetSession() {
        initState();
        addViewToPath();
    }

    /**
     * Forwards to sendEvent unchanged.
     */
    public void reportEvent(EventType eventType, JSONObject carriedPayload) {
        sendEvent(eventType, carriedPayload);
    }


    /**
     * Returns "previous|current" using raw paths, or "" when either of them is empty.
     */
    public String getCurrentViewsPath() {
        String lastUserPath = "";
        try {
            if (!currentView.getCurrentPath().isEmpty() && !previousView.isEmpty()) {
                lastUserPath = previousView + "|" + currentView.getCurrentPath();

            }
        } catch (Exception e) {
            AbbiLog.error("Failed to getCurrentViewsPathCRC32" + e.getLocalizedMessage());
        }
        return lastUserPath;
    }

    /**
     * Returns true when the stored seen timestamp is earlier than the session start. A timestamp
     * exactly equal to the start counts neither here nor in hasSeenPromo.
     */
    public boolean wasPromoSeenBefore(long promoId) {
        long time =UserData.getInstance().getSessionStartTime();
        Long i = (Long) Storage.getInstance().getValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));
        return i != null && i < time;
    }

    public enum ElementType {
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        /**
         * Button is checked inside the TextView branch because a Button is also a TextView. Any
         * view that matches none of the branches becomes VIEW.
         */
        public static ElementType fromView(View view){
            if (view instanceof TextView) {
                return (view instanceof Button) ? EventTracker.ElementType.BUTTON : EventTracker.ElementType.TEXT;
            } else if (view instanceof ImageView) {
                return EventTracker.ElementType.IMAGE;
            } else if (view instanceof WebView) {
                return EventTracker.ElementType.WEBVIEW;
            } else {
                return EventTracker.ElementType.VIEW;
            }
        }
        private final String tag;

        ElementType(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return "@"+ tag +"@";
        }
    }

    // Event names are sent as the "type" field of event payloads.
    public enum EventType {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element"),
        OB_ITM_COMPLETED("ob_itm_completed");


        private final String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }

    /**
     * Compares the id with the tracker's current path and logs the outcome. An empty id gives
     * false.
     */
    public boolean isInCurrentView(String viewId) {
        boolean isInCurrentView = false;
        if (!TextUtils.isEmpty(viewId)) {
            String currentScreen = currentView.getCurrentPath();
            isInCurrentView = viewId.equals(currentScreen);
            AbbiLog.debug(" Eval : isInView() mCurrentView ["+ currentScreen + "] viewClassName [" + viewId +"] ==> isInCurrentView ["+ isInCurrentView+"]");
        }
        return isInCurrentView;
    }

    public String getCurrentView() {
        return currentView.getCurrentPath();
    }

    public void setCurrentView(String viewId) {
        pendingView = currentView.getCurrentPath();
        currentView.setOverridePath(viewId);
        ElementHighlighter.getInstance().onViewChanged(currentView.getCurrentPath());
        sendViewTransitionData();
    }

    public AbbiApi getApiClient() {
        return apiClient;
    }

    /**
     * The count includes the current visit. So when viewId is the current view it needs a count
     * above 1, and for any other view a count of 1 is enough. For example, after one visit to A:
     * on A the result is false, and after moving on it is true.
     */
    public boolean isViewRevisited(String viewId) {
        boolean isRevisited = false;
        if (!TextUtils.isEmpty(viewId)) {
            boolean sameScreenLoop = viewId.equals(currentView.getCurrentPath());
            if (viewCounts.get(viewId) != null) {
                Integer count = viewCounts.get(viewId);
                if (count != null) {
                    if(sameScreenLoop){
                        isRevisited =( count > 1);
                    }else{
                        isRevisited = count >= 1;
                    }
                }
            }
        }
        return isRevisited;
    }

    /**
     * Session seconds minus the baseline stored at the last transition. For example, 40 minus 25
     * gives 15 seconds in the current view.
     */
    public int getViewDuration() {
        return  (int)UserData.getInstance().getSessionDurationSeconds() - UserData.getInstance().getSessionCounter();
    }

}
