/*
 * Talks to the SDK's backend for power-user mode. It builds private and protected URLs from the
 * api client's base URLs, sends requests, and turns JSON replies into promotions, labels,
 * languages, elements, views and goals for small callback interfaces. The promotion, label and
 * language fetches first replace a shared field with an empty collection, then send through
 * sendAuthorizedRequest, and the handler fills that field before it is passed to the caller's
 * callback. Parse and handle methods catch and log every exception, so callers get an empty or
 * partly filled result rather than an error. In every JsonCallback here except checkWhoAmI,
 * onResponseWithHeaders is the success path and onResponse the failure path.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionService {
    /**
     * Filled by handleCampaigns; fetchPromotions, fetchSegmentations and fetchGoals each replace
     * it with a new list before their request goes out.
     */
    private ArrayList<WMPromotionObject> campaigns;
    /**
     * Filled by handleLabels after fetchLabels swaps in a new list, so the list given to
     * LabelsCallback holds the labels of the reply being handled.
     */
    private  ArrayList<CapturedItem> labels;
    /**
     * Maps language name to URL, filled by handleLanguages after fetchLanguages resets it.
     */
    private  HashMap<String, String> languages;
    /**
     * onFailure can receive null, as sendCapture and sendReCapture pass on their failure path.
     */
    public  interface CaptureCallback {
        void onSuccess(JSONObject response);
        void onFailure(Error error);
    }
    public  interface CampaignsCallback {
        void onSuccess(ArrayList<WMPromotionObject> campaigns);
        void onFailure();
    }
    public  interface WhoAmICallback {
        void onSuccess();
        void onFailure();
    }
    public  interface ElementsCallback {
        void onSuccess(List<FeatureElement> elements, List<DataItem> views);
        void onFailure();
    }
    public  interface GoalsCallback {
        void onSuccess(List<GoalDescriptor> goals);
        void onFailure();
    }
    public  interface LabelsCallback {
        void onSuccess(ArrayList<CapturedItem> labels);
        void onFailure();
    }
    public  interface LanguagesCallback {
        void onSuccess(HashMap<String, String> languages);
        void onFailure();
    }
    /**
     * Builds a promotion from one server entry, or returns null when any step throws.
     */
    public static WMPromotionObject parsePromotion(JSONObject promotionJson) {
        WMPromotionObject workingPromotion = null;
        try {
            // The base64 "content" field is decoded into JSON and merged with the outer entry's
            // metadata; the merged object is what gets the campaign fields below.
            JSONObject mutablePromotionPayload = PromotionManager.mergePromotionMetaData(promotionJson, ActivityHelper.decodeBase64Json(promotionJson.optString("content")));
            // When the merge gives null, the extra fields are skipped and promotionWithData is
            // still called with null.
            if (mutablePromotionPayload != null) {
                mutablePromotionPayload.put("campaign_labels", promotionJson.optJSONArray("campaign_labels"));
                mutablePromotionPayload.put("context", promotionJson.optJSONObject("context"));
                // The outer "revision_id" is stored under "campaign_revision_id"; optString gives
                // an empty string when it is absent.
                mutablePromotionPayload.put("campaign_revision_id", promotionJson.optString("revision_id"));

            }
            workingPromotion = WMPromotionObject.promotionWithData(mutablePromotionPayload);
        } catch (Exception ex) {
            AbbiLog.error("failed to create WMPromotionObject " + ex.getMessage());
        }
        return workingPromotion;
    }
    private void sendAuthorizedRequest(String url, String appKey, String authData, JsonCallback callback) {
        // Starts from the user data JSON so the body carries that user's fields alongside the auth
        // values.
        JSONObject request = UserData.getInstance().toJson();
        try {
            request.put("auth", authData);
            request.put("qsrc", "sdk");
            // Segmentation and goal fetches pass null here, so their body has no key field and the
            // app key travels only in the URL.
            if (appKey != null) {
                request.put("x-abbi-key", appKey);
            }
        }
        catch (Exception ex){
            AbbiLog.error(ex.toString());
        }
        EventTracker.getInstance().getApiClient().sendRequest(request, url, false, callback);
    }
    /**
     * Appends parsed promotions to the campaigns field, then posts the power user mode event.
     */
    private void handleCampaigns(JSONObject responseBody) {
        try {
            if (responseBody != null) {
                AbbiLog.debug("==========getAllCampaigns Success.");
                // Expects data[0].promotions; a missing data array makes getJSONObject throw, and
                // the catch logs it with nothing added. For {data:[{promotions:[a,b]}]} two
                // promotions are parsed.
                JSONArray promotions = responseBody.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                // Fallback: when the first data item has no promotions array, the data array
                // itself is the promotion list, so {data:[p1,p2]} parses p1 and p2.
                if (promotions == null) {
                    promotions = responseBody.optJSONArray("data");
                }
                for (int i = 0; i < promotions.length(); i++) {
                    JSONObject promotionJson = promotions.getJSONObject(i);
                    // parsePromotion returns null on failure, and that null is added to the list
                    // as is.
                    WMPromotionObject promotion = parsePromotion(promotionJson);
                    this.campaigns.add(promotion);
                }
                // Posted only after every promotion is parsed; an exception in the loop skips it.
                EventBus2.getInstance().post("walkme.sdk.START_POWER_USER_MODE", null);
            } else {
                AbbiLog.error("content promotion of id %s returned empty.");
            }
        }catch (Exception ex){
            AbbiLog.error("===ERR getAllCampaigns " + ex.getLocalizedMessage());
        }
    }
    /**
     * Adds label items from the reply to the labels field; a null reply is only logged.
     */
    private void handleLabels(JSONObject responseBody) {
        try {
            if (responseBody != null) {
                AbbiLog.debug("==========getAllLabels Success.");
                JSONArray data = responseBody.optJSONArray("data");
                JSONObject campaignLabels = null;
                if (data != null) {
                    // Only the first data item and, below, only the first campaignLabels entry are
                    // read; a missing campaignLabels array throws and is caught.
                    JSONObject zeroItem = data.getJSONObject(0);
                    JSONArray labels = zeroItem.optJSONArray("campaignLabels");
                    if (labels.length() > 0) {
                        campaignLabels = labels.getJSONObject(0);
                        if (campaignLabels != null) {
                            // Each key of that entry becomes one CapturedItem with its value;
                            // optJSONObject gives null for a value that is not an object.
                            Iterator<String> iter = campaignLabels.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();

                                this.labels.add(new CapturedItem(key, campaignLabels.optJSONObject(key)));
                            }
                        }
                    }
                }
            }
            else {
                AbbiLog.error("content promotion of id %s returned empty.");
            }
        }catch (Exception ex){
            AbbiLog.error("===ERR getAllCampaigns " + ex.getLocalizedMessage());
        }
    }
    private void handleLanguages(JSONObject responseBody) {
        try {
            if (responseBody != null) {
                AbbiLog.debug("==========GetAllLanguages Success.");
                // Reads a top-level "languages" array, not the "data" wrapper the other handlers
                // use.
                JSONArray languages = responseBody.optJSONArray("languages");
                if (languages != null) {
                    for (int i = 0; i < languages.length(); i++) {
                        // The cast throws for a non-object entry, ending the loop in the catch;
                        // entries already put stay in the map.
                        JSONObject language = (JSONObject) languages.get(i);
                        if (language != null) {
                            // A missing name or url becomes an empty string; {name:"en",url:"u1"}
                            // followed by {name:"en",url:"u2"} leaves "en" mapped to "u2".
                            this.languages.put(language.optString("name"), language.optString("url"));
                        }
                    }
                }
            }
            else {
                AbbiLog.error("languages returned empty.");
            }
        }catch (Exception ex){
            AbbiLog.error("===ERR getAllLanguages " + ex.getLocalizedMessage());
        }
    }
    /**
     * Returns one FeatureElement per key of data[0].elements, in the key order the JSON object
     * gives; a missing data array throws inside the try, and an empty list is returned.
     */
    private List<FeatureElement> parseElements(JSONObject responseObject) {
        List<FeatureElement> elements = new LinkedList<>();
        try {
            JSONObject elementObjects = responseObject.optJSONArray("data").optJSONObject(0).optJSONObject("elements");
            if (elementObjects != null) {
                Iterator<String> iterator = elementObjects.keys();
                while (iterator.hasNext()) {
                    JSONObject elementJson = elementObjects.optJSONObject(iterator.next());
                    FeatureElement descriptor = new FeatureElement(elementJson);
                    elements.add(descriptor);
                }
            }
        }
        catch (Exception ex){
            AbbiLog.error(ex.toString());
        }
        return elements;
    }
    /**
     * Builds a DataItem for each entry of data[0].views, copying id, name and data as strings; a
     * non-object entry throws, and the list keeps the items built before it.
     */
    private List<DataItem> parseViews(JSONObject screenList) {
        List<DataItem> screens = new LinkedList<>();
        try {
            JSONArray jsonScreensArray =  screenList.optJSONArray("data").optJSONObject(0).optJSONArray("views");
            if(jsonScreensArray != null && jsonScreensArray.length() != 0) {
                for (int i = 0; i < jsonScreensArray.length(); i++) {
                    DataItem screenObj = new DataItem();
                    screenObj.setId(jsonScreensArray.optJSONObject(i).optString("id"));
                    screenObj.setName(jsonScreensArray.optJSONObject(i).optString("name"));
                    screenObj.setData(jsonScreensArray.optJSONObject(i).optString("data"));
                    screens.add(screenObj);
                }
            }
        }
        catch (Exception e) {
            AbbiLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return screens;
    }
    public void checkWhoAmI(WhoAmICallback callback, String auth) {
        // The auth value appears twice, as a path segment and as the auth query parameter, e.g.
        // base + "private/whoAmI/T?auth=T".
        String url = EventTracker.getInstance().getApiClient().getPrivateBaseUrl()+"private/whoAmI/" + auth + "?auth=" + auth;
        EventTracker.getInstance().getApiClient().get(url, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess();
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                callback.onFailure();
            }
        });
    }
    /**
     * Does nothing when url or file is null.
     */
    public void uploadFile(String url, File file, String appKey, String authData) {
        if(url != null && file != null) {
            EventTracker.getInstance().getApiClient().uploadFile(url, file, appKey, authData);
        }
    }
    /**
     * Requests element and view segmentations for the app; both lists are parsed from the same
     * reply and delivered in one onSuccess call.
     */
    public void fetchSegmentations(String appKey, String authData, ElementsCallback callback) {
        String url = EventTracker.getInstance().getApiClient().getPrivateBaseUrl()+"private/apps/" + appKey + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";
        JsonCallback responseCallback = new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.debug("getPromotions httpCallCompletedWithOk");
                callback.onFailure();
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("getPromotions httpCallCompletedWithOk");
                List<FeatureElement> elements = parseElements(response);
                List<DataItem> views = parseViews(response);
                callback.onSuccess(elements, views);
            }
        };
        this.campaigns = new ArrayList<>();
        sendAuthorizedRequest(url, null, authData, responseCallback);
    }
    /**
     * Same request shape as fetchSegmentations but for the goal category, with the reply read by
     * parseGoals.
     */
    public void fetchGoals(String appKey, String authData, GoalsCallback callback) {
        String url = EventTracker.getInstance().getApiClient().getPrivateBaseUrl()+"private/apps/" + appKey + "/segmentations?qsrc=sdk&categories=[\"goal\"]";
        JsonCallback responseCallback = new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.debug("getPromotions httpCallCompletedWithOk");
                callback.onFailure();
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("getPromotions httpCallCompletedWithOk");
                List<GoalDescriptor> goals = parseGoals(response);
                callback.onSuccess(goals);
            }
        };
        this.campaigns = new ArrayList<>();
        sendAuthorizedRequest(url, null, authData, responseCallback);
    }
    public void fetchLabels(String appKey, String authData, LabelsCallback callback) {
        String url = EventTracker.getInstance().getApiClient().getProtectedBaseUrl() + "protected/campaignlabels";
        JsonCallback responseCallback = new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onFailure();
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("getLabels httpCallCompletedWithOk");
                handleLabels(response);
                callback.onSuccess(labels);
            }
        };
        // Reset before sending so handleLabels appends to a fresh list; the callback reports
        // whatever list the field holds when the reply is handled.
        labels = new ArrayList<>();
        sendAuthorizedRequest(url, appKey, authData, responseCallback);

    }
    /**
     * userToken becomes the body's auth value.
     */
    public void fetchLanguages(String appKey, String userToken, LanguagesCallback callback) {
        String url = EventTracker.getInstance().getApiClient().getProtectedBaseUrl() + "protected/languages";
        JsonCallback responseCallback = new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onFailure();
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("getLanguages httpCallCompletedWithOk");
                handleLanguages(response);
                callback.onSuccess(languages);
            }
        };
        this.languages = new HashMap<String, String>();
        sendAuthorizedRequest(url, appKey, userToken, responseCallback);
    }
    /**
     * A null promotionId asks for all promotions at protected/promotions; an id X targets
     * protected/promotions/X.
     */
    public void fetchPromotions(String promotionId, String appKey, String userToken, CampaignsCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append(EventTracker.getInstance().getApiClient().getProtectedBaseUrl());
        url.append("protected/promotions");
        if (promotionId != null) {
            url.append("/");
            url.append(promotionId);
        }
        JsonCallback responseCallback = new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onFailure();
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("getPromotions httpCallCompletedWithOk");
                handleCampaigns(response);
                // Passes the campaigns field as handleCampaigns left it, which is empty if parsing
                // failed before any promotion was added.
                callback.onSuccess(campaigns);
            }
        };
        this.campaigns = new ArrayList<>();
        sendAuthorizedRequest(url.toString(), appKey, userToken, responseCallback);
    }
    public void sendCapture(String url, JSONObject data, CaptureCallback callback) {
        // The cast to Object selects the sendRequest overload that takes an Object body.
        EventTracker.getInstance().getApiClient().sendRequest((Object) data, url, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("sendCaptureResult FAILED");
                callback.onFailure(null);
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("sendCaptureResult Success");
                callback.onSuccess(response);
            }
        });
    }
    /**
     * The bytes are decoded into a bitmap before upload; a null url or data makes this a no-op.
     */
    public void uploadBytes(String url, byte[] data, String userToken, String assetId, String appKey) {
        if(url != null && data != null) {
            EventTracker.getInstance().getApiClient().uploadBytes(url, ActivityHelper.decodeBitmap(data), userToken,  assetId,appKey);
        }
    }
    public void powerModeLogin(JSONObject data, CaptureCallback callback, String powerModeToken) {
        String url = (EventTracker.getInstance().getApiClient().getPrivateBaseUrl()+"auth");
        // A non-null powerModeToken replaces the whole URL rather than being appended to the base.
        if (powerModeToken != null) {
            url = powerModeToken;
        }
        EventTracker.getInstance().getApiClient().sendRequest((Object) data, url, true,  new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error( "getPowerModeLogin FAILED");
                String errorMsg = "connection failed please try again";
                // The default message stays when the response or its data object is null, since
                // the resulting exception is ignored; a data object without msg gives an empty
                // message.
                try{
                    JSONObject jsonResponse = response.optJSONObject("data");
                    errorMsg = jsonResponse.optString("msg");
                }catch (Exception ignored){}
                callback.onFailure(new Error(errorMsg));
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug( "getPowerModeLogin Success");
                callback.onSuccess(response);
            }
        });
    }
    /**
     * Reads data[0].goals into GoalDescriptor objects; a missing data array or a non-object entry
     * ends parsing in the catch and keeps what was built.
     */
    public List<GoalDescriptor> parseGoals(JSONObject obj) {
        List<GoalDescriptor> goals = new LinkedList<>();
        try {
            JSONArray jsonScreensArray =  obj.optJSONArray("data").optJSONObject(0).optJSONArray("goals");
            if(jsonScreensArray != null && jsonScreensArray.length() != 0) {
                for (int i = 0; i < jsonScreensArray.length(); i++) {
                    GoalDescriptor goalObj = new GoalDescriptor();
                    // The JSON "id" goes into setGoalId while "type" goes into setId, and "name"
                    // becomes the label.
                    goalObj.setGoalId(jsonScreensArray.optJSONObject(i).optString("id"));
                    goalObj.setLabel(jsonScreensArray.optJSONObject(i).optString("name"));
                    goalObj.setId(jsonScreensArray.optJSONObject(i).optString("type"));
                    // parseBoolean is true only for the text "true" in any case, so a missing
                    // field or "yes" gives false; a JSON true becomes "true" through optString.
                    goalObj.setEnabled(Boolean.parseBoolean(jsonScreensArray.optJSONObject(i).optString("enabled")));
                    goals.add(goalObj);
                }
            }
        }
        catch (Exception e) {
            AbbiLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return goals;
    }
    public void sendReCapture(String url, JSONObject data, CaptureCallback callback) {
        EventTracker.getInstance().getApiClient().sendRequest(data, url, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("sendReCaptureResult FAILED");
                callback.onFailure(null);
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("sendReCaptureResult Success");
                // A success reply with status 101 is reported as a failure carrying "101"; optInt
                // gives 0 when status is absent, so such replies count as success.
                if(response != null && response.optInt("status") == 101) {
                    callback.onFailure(new Error("101"));
                }
                else {
                    callback.onSuccess(response);
                }
            }
        });
    }
    public void sendCaptureToPromotions(String url, JSONObject data, CaptureCallback callback) {
        // String.replace changes every occurrence, e.g. ".../apps/k/segmentations/s1" becomes
        // ".../apps/k/promotions/s1"; a null url throws before any request is sent.
        String promotionsPath = url.replace("segmentations", "promotions");
        EventTracker.getInstance().getApiClient().sendRequest(data, promotionsPath, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                AbbiLog.error("sendCaptureResult FAILED");
                callback.onFailure(null);
            }

            @Override
            public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                AbbiLog.debug("sendCaptureResult Success");
                callback.onSuccess(response);
            }
        });
    }
}
