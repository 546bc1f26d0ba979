/*
 * Turns the server payload into promotions ready to show. The constructor reads the "__ctx__"
 * config and the "*" campaign list. It keeps campaigns that pass the impression and period rules
 * (or all of them while a bubble shows), plus any with an API key, then loads each campaign's
 * content from the local cache or the server. Every content answer passes through
 * handlePromotionContent, which files the promotion into the launcher, happy-moment or static list
 * and indexes it by id, priority and event key. It also prefetches images and follows promotion
 * links in the content and actions, loading linked promotions into the id index. A shared
 * processedCount, compared with the campaign count, marks the last answer; only then are the lists
 * sorted, URI statistics built and PromotionManager2 initialized.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.collection.LongSparseArray;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the campaigns received from the server and sorts their promotions by trigger type.
 */

public class PromotionManager {

    /**
     * Counts content answers, including empty and failed ones, across all calls to
     * handlePromotionContent; it is never reset, so it is compared with the size of the one batch
     * this instance loads.
     */
    private int processedCount;
    /**
     * Raw promotion content received, each carrying "promotion_id"; savePromotionData writes it
     * out keyed by that id, so a later entry with the same id replaces an earlier one in the
     * stored object.
     */
    private List<JSONObject>                    savedContent             = new ArrayList<>();
    /**
     * Maps each onboarding list's goals (item uuid to its "completionGoal" style value) to the id
     * of the promotion holding that list; filled by collectOnboardingGoals.
     */
    private final Map<Map<String, String>, Long> onboardingListIds       = new HashMap<>();
    /**
     * Campaign metadata chosen for loading; fetchLinkedPromotion checks it so that a linked id
     * already among these is not fetched a second time.
     */
    private List<JSONObject>                    activeCampaigns          = new ArrayList<>();
    /**
     * Promotions per event key, each list in arrival order; unlike the priority index it does not
     * check for duplicates.
     */
    private final Map<String, List<WMPromotionObject>> promotionsByEventKey     = new HashMap<>();
    /**
     * Promotions per priority value, each list kept free of duplicates by contains.
     */
    private final LongSparseArray<List<WMPromotionObject>> promotionsByPriority     = new LongSparseArray<>();
    /**
     * Every loaded promotion by id, including linked promotions that sit in no trigger list.
     */
    private final LongSparseArray<WMPromotionObject>       promotionsById           = new LongSparseArray<>();
    /**
     * URI statistics per promotion id, built from uriStatisticsSource once all content is in.
     */
    private final LongSparseArray<List<UriStatistic>>     uriStatistics            = new LongSparseArray<>();
    // Contains all promotions which are happy moments
    private final List<WMPromotionObject>               happyMomentPromotions    = new ArrayList<>();
    // Contains all static promotions
    private final List<WMPromotionObject>               staticPromotions         = new ArrayList<>();
    //Contains all launcher promotion
    private final List<WMPromotionObject>               launcherPromotions       = new ArrayList<>();
    // Context received under "__ctx__"
    private AppConfig                  context;
    // Server data holding the URI statistics of the happy moment promotions
    private JSONObject                 uriStatisticsSource;


    PromotionManager(JSONObject data, boolean useCache) throws Exception {
        // getJSONObject throws when "__ctx__" is missing, so the constructor fails before any
        // campaign is read.
        JSONObject contextData = data.getJSONObject("__ctx__");

        // The config must exist before the two calls below, which read it.
        this.context = new AppConfig(contextData);
        this.registerContextAttributes();
        this.applyContextSetting();

        // optJSONArray returns null when "*" is absent or not an array; that case only posts the
        // data-fetched event.
        final JSONArray campaignsArray = data.optJSONArray("*");

        if (campaignsArray != null) {
            final List<JSONObject>  campaigns = new ArrayList<>();
            final StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("List of campaigns received:\n");

            // Each entry adds a numbered line to the log text; a non-object entry makes
            // getJSONObject throw out of the constructor.
            for (int i = 0; i < campaignsArray.length(); i++) {
                final JSONObject campaign = campaignsArray.getJSONObject(i);

                stringBuilder.append(describeCampaign(i, campaign));

                campaigns.add(campaign);
            }

            if (!campaigns.isEmpty()) {
                AbbiLog.info(stringBuilder.toString());
            }


            // Campaigns with a non-empty "key" are kept even when the eligibility filter drops
            // them. Example: campaign A is ineligible but has key "k", and campaign B is eligible
            // with no key; both are loaded.
            final List<JSONObject> eligibleCampaigns = filterEligibleCampaigns(campaigns);

            final List<JSONObject> keyedCampaigns = filterKeyedCampaigns(campaigns);

            // The merge loses list order; the final lists are put in order later by priority.
            this.activeCampaigns = mergeCampaigns(eligibleCampaigns, keyedCampaigns);
            // Stored for recordUriStatistics, which looks up each happy-moment promotion's id in
            // this whole payload.
            this.uriStatisticsSource = data;

            // With nothing to load handlePromotionContent never runs, so waiters are told here
            // instead.
            if (activeCampaigns.isEmpty()){
                notifyDataFetched();
            } else if (useCache && !StateManager.getInstance().isSettingsVisible()) {
                loadPromotionsFromCache(activeCampaigns);
            } else {
                fetchAllPromotions(activeCampaigns);
            }

            // Uses every received campaign, not only the active ones, so the attribute stays for
            // any campaign the server still sends.
            removeStaleOnboardingAttributes(campaigns);

        } else {
            notifyDataFetched();
        }
    }

    /**
     * Must run after happyMomentPromotions is complete, since only those promotions' ids are
     * looked up; handlePromotionContent calls it when the last answer arrives.
     */
    private synchronized void recordUriStatistics() {
        final List<UriStatistic> tempURIHistoricalData = buildUriStatisticsList(uriStatisticsSource);

        // null means parsing failed midway; nothing is added then, not even the entries parsed
        // before the error.
        if (tempURIHistoricalData == null) {
            AbbiLog.error("init() stopped. tempURIHistoricalData=null.");
            return;
        }

        for (UriStatistic uriStatistic : tempURIHistoricalData) {
            addUriStatistic(uriStatistic.getPromotionId(), uriStatistic);
        }
    }

    /**
     * Builds one log line per campaign, numbered from 1, plus extra lines for a previous-session
     * view and for CTAs that were tapped. Example: i 0, _id 42, cap -1, key "promo", priority 2
     * and 3 impressions give "1.", a tab, then "Campaign 42 with unlimited impressions with API
     * trigger key promo with priority 2 was seen 3 times".
     */
    private String describeCampaign(int i, JSONObject campaignJson) {
        StringBuilder stringBuilder = new StringBuilder();

        Long campaignId = campaignJson.optLong("_id");
        // A missing cap reads as 1, and -1 means no limit, the same rule filterEligibleCampaigns
        // applies.
        int cap = campaignJson.optInt("cap", 1);

        String capDescription = "";

        if (cap == -1) {
            capDescription = "unlimited impressions";
        } else {
            capDescription = "impression limit " + cap;
        }

        stringBuilder.append(i + 1 + ". \tCampaign ").append(campaignId).append(" with ").append(capDescription);


        String apiKey = campaignJson.optString("key");

        stringBuilder.append(TextUtils.isEmpty(apiKey) ? "" : " with API trigger key " + apiKey);
        stringBuilder.append(" with priority " +  campaignJson.optInt("priority", 1));

        int impressionCount = Storage.getInstance().getImpressionCount(campaignId);

        stringBuilder.append(" was seen ").append(impressionCount).append(" times\n");

        if (EventTracker.getInstance().wasPromoSeenBefore(campaignId)) {
            stringBuilder.append("\tCampaign ").append(campaignId).append(" was seen in a previous session\n");
        }

        ArrayList<?> triggeredCtaIds = CtaManager.getInstance().getTriggeredCtaIds(campaignId);

        if (!triggeredCtaIds.isEmpty()) {
            stringBuilder.append("\tCampaign ").append(campaignId).append(" was interacted by these CTAs: ").append(triggeredCtaIds).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * optString returns "" for a missing key, which TextUtils.isEmpty rejects, so only campaigns
     * with a real key pass.
     */
    private List<JSONObject> filterKeyedCampaigns(List<JSONObject> allCampaigns) {
        List<JSONObject> filteredCampaigns = new ArrayList<>();

        for (JSONObject campaign : allCampaigns) {
            String key = campaign.optString("key");

            if (!TextUtils.isEmpty(key)) {
                filteredCampaigns.add(campaign);
            }
        }

        return filteredCampaigns;
    }

    /**
     * JSONObject doesn't override equals, so the set drops only references it has already seen; a
     * campaign object found in both lists appears once. Order is not kept.
     */
    private List<JSONObject> mergeCampaigns(List<JSONObject> campaigns1, List<JSONObject> campaigns2) {
        final Set<JSONObject> distinctCampaigns = new HashSet<>();

        distinctCampaigns.addAll(campaigns1);
        distinctCampaigns.addAll(campaigns2);

        return new ArrayList<>(distinctCampaigns);
    }

    /**
     * Expected shape: the payload maps a promotion id string to an object whose keys are URIs,
     * each mapped to an object with "ctr" and "median". Example: {"42": {"/home": {"ctr": 0.2,
     * "median": 5}}} with happy-moment promotion 42 yields UriStatistic("/home", 0.2, 5.0, 42).
     * Missing numbers become NaN through optDouble.
     */
    private synchronized List<UriStatistic> buildUriStatisticsList(final JSONObject data) {
        final List<UriStatistic> tempURIHistoricalData = new LinkedList<>();
        try {
            JSONObject tempURIValue;
            for (WMPromotionObject promotion : happyMomentPromotions) {
                tempURIValue = data.optJSONObject(promotion.getPromotionId() + "");
                if (tempURIValue != null) {
                    for (Iterator<String> iterator = tempURIValue.keys(); iterator.hasNext(); ) {
                        final String uriKey = iterator.next();
                        // getJSONObject throws when a URI's value isn't an object; the catch then
                        // discards the whole list and returns null.
                        final JSONObject uriValueJO = tempURIValue.getJSONObject(uriKey);
                        if (uriValueJO != null) {
                            final double uriCtr = uriValueJO.optDouble("ctr");
                            final double medianTime = uriValueJO.optDouble("median");
                            tempURIHistoricalData.add(new UriStatistic(uriKey, uriCtr, medianTime, promotion.getPromotionId()));
                        }
                    }
                }
            }
            return tempURIHistoricalData;
        } catch (Exception e) {
            AbbiLog.error("===ERR generateURIStaticalList : " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Reads the cached content map (promotion id string to content object); returns null when the
     * store or the entry is missing, or when the read fails.
     */
    private JSONObject getCachedPromotionContent(String promotionId) {
        JSONObject cachedPromotionData = null;

        try {
            JSONObject cachedContent = PersistentStore.getInstance().readJson("PROMOTION_CONTENT");

            if (cachedContent != null) {
                cachedPromotionData = cachedContent.optJSONObject(promotionId);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }

        return cachedPromotionData;
    }

    /**
     * Copies the campaign-level fields from meta onto data, overwriting data's own values; optInt
     * and the like give 0, false or "" for fields meta lacks. data is changed in place and also
     * returned. On a JSONException null is returned, though data may already carry some of the
     * copied fields.
     */
    public static JSONObject mergePromotionMetaData(JSONObject meta, JSONObject data) {
        try {
            data.put("cap", meta.optInt("cap"));
            data.put("priority", meta.optInt("priority"));
            data.put("trigger", meta.optInt("trigger"));
            data.put("type", meta.optInt("type"));
            data.put("_id", meta.optLong("_id"));
            data.put("name", meta.optString("name"));
            data.put("enabled", meta.optBoolean("enabled"));
            if (data.optJSONArray("actions") == null) {
                //Don't override promotion actions with campaign actions
                data.put("actions", meta.optJSONArray("actions"));
            }
            // The three optional objects are copied only when meta has them, so otherwise data
            // keeps its own values.
            if (meta.optJSONObject("steps_filter") != null) {
                data.put("steps_filter", meta.optJSONObject("steps_filter"));
            }
            if (meta.optJSONObject("start_point") != null) {
                data.put("start_point", meta.optJSONObject("start_point"));
            }
            if (meta.optJSONObject("elements") != null) {
                data.put("elements", meta.optJSONObject("elements"));
            }
        } catch (JSONException e) {
            AbbiLog.error("Problem inserting promotion meta data to promotion object: " + e.getMessage());
            data = null;
        }

        return data;
    }

    /**
     * Only groups of type "onboarding-list" count, and each child of type "onboarding-list-item"
     * contributes its uuid and "completionGoal", or "" if there is none. Every child is cast to
     * WidgetGroup2, so a child of another class throws and the catch logs it before the map is
     * stored.
     */
    private void collectOnboardingGoals(long promotionId, ContentElement element) {
        try {
            if (element instanceof WidgetGroup2) {
                if (((WidgetGroup2) element).getGroupType().equals("onboarding-list")) {
                    final List<ContentElement> widgets = ((WidgetGroup2) element).getWidgets();
                    final Map<String, String> goalsMap = new HashMap<>();
                    for (ContentElement item : widgets) {
                        if (((WidgetGroup2) item).getGroupType().equals("onboarding-list-item")) {
                            goalsMap.put(item.getUuid(), item.getStyle().optString("completionGoal", ""));
                        }
                    }
                    // The goal maps themselves are the keys, so two lists with equal goal maps
                    // share one entry, and the later promotion id wins.
                    onboardingListIds.put(goalsMap, promotionId);
                    // write attr on first load
                    if (UserData.getInstance().getUserAttributes().getAttribute(String.format("oblist_%d", promotionId)) == null) {
                            ABBI.setUserAttribute(String.format("oblist_%d", promotionId), GoalsManager.getInstance().countPercentage(promotionId));
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to parse goals " + e.getMessage());
        }
    }

    /**
     * Creates the list on the first statistic for an id; later ones are added only when contains
     * finds no equal entry.
     */
    private synchronized void addUriStatistic(long promotionId, UriStatistic statistic) {
        List<UriStatistic> statistics = uriStatistics.get(promotionId);

        if (statistics == null) {
            statistics = new ArrayList<>();
            statistics.add(statistic);
            uriStatistics.put(promotionId, statistics);
        } else if (!statistics.contains(statistic)) {
            statistics.add(statistic);
        }
    }

    /**
     * Prefetches the images of a step's elements and follows the promotion links found in them.
     *
     * @param pairSteps step whose elements are prefetched
     */
    private void prefetchRichContent(PromotionStep pairSteps, Set<Long> processedPromotionIds) {
        try {
            // The element list is copied, with null becoming empty, so flattening never works on
            // the step's own list.
            List<ContentElement> walkMeElements = pairSteps.getElements();
            List<ContentElement> elementsList;

            if (walkMeElements != null) {
                elementsList = new ArrayList<>(walkMeElements);
            } else {
                elementsList = new ArrayList<>();
            }

            if (!elementsList.isEmpty()) {
                // Nested groups are flattened so that links and images inside groups are reached
                // too.
                final List<ContentElement> flattenElement = flattenElements(elementsList);

                for (ContentElement btnItem : flattenElement) {
                    final String cta = btnItem.getCta();

                    if (btnItem.getRichText() != null) {
                        try {
                            // Each rich-text op whose attributes carry a non-empty "link" is
                            // followed as a possible promotion link; a failure here is logged, and
                            // the element's CTA and images are still handled.
                            JSONArray ops = btnItem.getRichText().optJSONArray("ops");

                            if (ops != null) {
                                for (int i = 0; i < ops.length(); i++) {
                                    JSONObject attributes = ops.getJSONObject(i).optJSONObject("attributes");

                                    if (attributes == null || attributes.optString("link").isEmpty()) {
                                        continue;
                                    }

                                    prefetchLinkedPromotion(attributes.optString("link"), processedPromotionIds);
                                }
                            }
                        } catch (Exception e) {
                            AbbiLog.error("failed to get link from rich text " + e.getMessage());
                        }
                    }

                    // prefetchLinkedPromotion ignores null CTAs and CTAs that are not promotion
                    // links.
                    prefetchLinkedPromotion(cta, processedPromotionIds);

                    if (btnItem.getType().equals("img")) {
                        final String url2 = btnItem.getUrl2();
                        if (!TextUtils.isEmpty(url2)) {
                            // A null ImageView asks the cache to load the image with no view to
                            // fill.
                            ResourceCache.getInstance().loadImage(url2, (ImageView) null);
                        }
                    } else if (btnItem.getType().equals("btn")) {
                        try {
                            // A button without an "icon" style object throws here and is skipped
                            // silently.
                            String url = btnItem.getStyle().optJSONObject("icon").optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                ResourceCache.getInstance().loadImage(url, (ImageView) null);
                            }
                        } catch (Exception e) {}
                    }
                }
            }

        } catch (Exception e) {
            // Any other failure ends the walk for this step.
            AbbiLog.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * Runs the step prefetch on each step with the same id set, so a link met in one step is not
     * fetched again in a later one.
     */
    private void prefetchWalkthroughContent(Tour promotion, Set<Long> excluded) {
        List<PromotionStep> pairSteps = promotion.getSteps();
        if (pairSteps != null) {
            for (PromotionStep pairStep : pairSteps) {
                prefetchRichContent(pairStep, excluded);
            }
        }
    }

    /**
     * HashMap allows a null key, so promotions with no event key are grouped under null.
     */
    private void indexByEventKey(final WMPromotionObject promotionObject) {
        final String eventKey = promotionObject.getPromotionEventsData().getEventKey();

        if (promotionsByEventKey.containsKey(eventKey)) {
            promotionsByEventKey.get(eventKey).add(promotionObject);
        } else {
            List<WMPromotionObject> components = new LinkedList<>();
            components.add(promotionObject);
            promotionsByEventKey.put(eventKey, components);
        }
    }

    /**
     * The Integer priority unboxes and widens to the long key of LongSparseArray.
     */
    private synchronized void indexByPriority(Integer priority, WMPromotionObject promotion) {
        // The local name hides the field, which is reached through this.
        List<WMPromotionObject> promotionsByPriority = this.promotionsByPriority.get(priority);

        if (promotionsByPriority == null) {
            promotionsByPriority = new ArrayList<>();
            promotionsByPriority.add(promotion);
            this.promotionsByPriority.put(priority, promotionsByPriority);
        } else if (!promotionsByPriority.contains(promotion)) {
            promotionsByPriority.add(promotion);
        }
    }

    /**
     * Two link forms name a promotion. In a "promotion/" link the id is the text after
     * "promotion/", and in a safe-start link DeepLinkData supplies it. Example: a link ending
     * "promotion/123" gives id 123 with trigger LINKED_PROMOTION.
     */
    private void prefetchLinkedPromotion(final String promotionLink, final Set<Long> processedPromotionIds) {
        if (promotionLink != null && (PromotionClickHandler.isPromotionLink(promotionLink) || PromotionClickHandler.isSafeStartLink(promotionLink))) {
            final CampaignTrigger.TriggerType triggerType;
            String linkedPromotionId = "";

            if (PromotionClickHandler.isPromotionLink(promotionLink)) {
                triggerType = CampaignTrigger.TriggerType.LINKED_PROMOTION;

                String[] parts = promotionLink.split("promotion/");

                if (parts.length > 1) {
                    linkedPromotionId = parts[1];
                }

            } else {
                triggerType = CampaignTrigger.TriggerType.SAFE_START;

                DeepLinkData uriStartData = new DeepLinkData(promotionLink);

                if (uriStartData.getTargetId() != null) {
                    linkedPromotionId = uriStartData.getTargetId();
                }
            }

            // Long.valueOf throws NumberFormatException for an empty or non-numeric id; the
            // callers' catch blocks log it.
            final long linkedId = Long.valueOf(linkedPromotionId);

            // The id is added to the set before fetching, so a link pointing back to a promotion
            // already in this chain stops here instead of looping; ids of 0 or below are ignored.
            if (linkedId > 0 && !processedPromotionIds.contains(linkedId)) {
                processedPromotionIds.add(linkedId);
                fetchLinkedPromotion(processedPromotionIds, linkedId, triggerType);
            }
        }

    }

    /**
     * An id already among activeCampaigns is skipped here because the main load fetches it.
     */
    private void fetchLinkedPromotion(final Set<Long> processedPromotionIds, final long linkedId, final CampaignTrigger.TriggerType triggerType) {
        try {
            boolean isCampaign = false;

            for (final JSONObject campaignData : activeCampaigns) {
                if (campaignData.optLong("_id") == linkedId) {
                    isCampaign = true;
                    break;
                }
            }

            if (!isCampaign) {

                JSONObject cach = PersistentStore.getInstance().readJson("PROMOTION_CONTENT");
                // "-1" is sent when no cached copy exists; otherwise the cached revision id goes
                // with the request.
                String revisionId = "-1";

                if (cach != null) {
                    JSONObject promotionContent = cach.optJSONObject(String.valueOf(linkedId));
                    if (promotionContent != null) {
                        revisionId = promotionContent.optString("revision_id");
                    }
                }

                // Success arrives through onResponseWithHeaders. onResponse is handled as the
                // failure path and falls back to the cached copy, which is then not written back.
                EventTracker.getInstance().getPromotion(linkedId, revisionId, new JsonCallback() {
                    @Override
                    public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                        handleLinkedPromotionContent(response, processedPromotionIds, linkedId, triggerType, false);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        AbbiLog.error("Couldn't get promotion: %d", linkedId);

                        JSONObject cachedPromotionContent = getCachedPromotionContent(String.valueOf(linkedId));

                        if (cachedPromotionContent != null) {
                            handleLinkedPromotionContent(cachedPromotionContent, processedPromotionIds, linkedId, triggerType, true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.error("==ERR Failed to parse linked promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Tries the cache first; when loadCachedPromotion returns true it has already run
     * handlePromotionContent, so the request is sent only otherwise.
     */
    private synchronized void fetchPromotionFromServer(final JSONObject content, final int size) {
        try {
            long promotionId = content.optLong("_id");
            boolean promotionLoadedFromCache = false;

            promotionLoadedFromCache = loadCachedPromotion(promotionId, content, size);

            if (!promotionLoadedFromCache){
                AbbiLog.debug("promotion : " + promotionId + " has new revisionId, taking promotion from the server");
                // Here the request always carries revision "-1", unlike linked fetches, which pass
                // the cached revision.
                EventTracker.getInstance().getPromotion(promotionId, "-1", new JsonCallback() {
                    @Override
                    public void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers) {
                        handlePromotionContent(response, content, size, false);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        AbbiLog.error("getPromotionContent#httpCallCompletedWithError() error. res: " + (response == null ? "no json" : response.toString()));
                        handlePromotionContent(null, content, size, false);
                    }
                });
            }
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.error("==ERR Failed to parse promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Linked promotions arrive without campaign metadata, so the id is forced into both "_id" and
     * "promotion_id", and savePromotionData stores them under the linked id. They go only into the
     * id index, not into the trigger, priority or event-key indexes.
     */
    private synchronized void handleLinkedPromotionContent(final JSONObject linkedPromotion,
                                              final Set<Long> processedPromotionIds,
                                              final long linkedId,
                                              final CampaignTrigger.TriggerType triggerType,
                                              final boolean fromCache) {
        try {
            if (linkedPromotion != null) {
                linkedPromotion.put("_id", linkedId);
                linkedPromotion.put("promotion_id", linkedId);

                WMPromotionObject wmPromotionObject = WMPromotionObject.promotionWithData(linkedPromotion);

                wmPromotionObject.setPromotionId(linkedId);

                wmPromotionObject.getPromotionEventsData().setTriggerType(triggerType);
                promotionsById.put(linkedId, wmPromotionObject);

                // Prefetching continues with the same id set, so links in this promotion are
                // followed recursively while cycles stop at ids already seen.
                this.prefetchPromotionContent(wmPromotionObject, processedPromotionIds);
                this.prefetchActionContent(wmPromotionObject, processedPromotionIds);

                savedContent.add(linkedPromotion);


                // Each server answer rewrites the whole store, so linked content that arrives
                // after the batch finished is still persisted.
                if (!fromCache){
                    savePromotionData();
                }

            } else {
                AbbiLog.error("content promotion of id %s returned empty.", linkedId);
            }
        } catch (Exception e) {
            AbbiLog.error("Get promotion data by ID error: " + e.getLocalizedMessage());
        }
    }

    /**
     * A null promotionContent skips building a promotion but still counts as one answer.
     */
    private void handlePromotionContent(final JSONObject promotionContent, final JSONObject content, final int size, boolean fromCache) {
        final boolean allProcessed;
        synchronized (this) { // each content request answers on its own thread: one at a time, so that no count is lost
            if (promotionContent != null) {
                try {
                    // optString gives the numeric "_id" as text (42 becomes "42"), the same form
                    // used as the key of the content store.
                    promotionContent.put("promotion_id", content.optString("_id"));

                    WMPromotionObject wmPromotionObject = WMPromotionObject.promotionWithData(mergePromotionMetaData(content, promotionContent));


                    if (wmPromotionObject != null) {
                        // Launchers go to their own list once, checked by contains. Other
                        // promotions join the happy-moment or static list only while under their
                        // capping limit, and promotions with other triggers are only indexed.
                        if (wmPromotionObject.getCls() == CampaignTypes.CampaignType.LAUNCHER) {
                            if (!launcherPromotions.contains(wmPromotionObject))
                                launcherPromotions.add(wmPromotionObject);
                        } else {
                            if (wmPromotionObject.getTrigger() == CampaignTypes.TriggerType.HAPPY_MOMENT) {
                                if (!wmPromotionObject.didReachCappingLimit()) {
                                    happyMomentPromotions.add(wmPromotionObject);
                                }
                            } else if (wmPromotionObject.getTrigger() == CampaignTypes.TriggerType.STATIC) {
                                if (!wmPromotionObject.didReachCappingLimit()) {
                                    staticPromotions.add(wmPromotionObject);
                                }      // Separate promotions into happy moments and other promotions

                            }
                        }

                        // A fresh set per top-level promotion, seeded with its own id, so a link
                        // back to it is not fetched.
                        final Set<Long> processedPromotionIds = new HashSet<>();

                        processedPromotionIds.add(wmPromotionObject.getPromotionId());

                        // Assign promotions by priority

                        this.indexByPriority(wmPromotionObject.getPriority(), wmPromotionObject);

                        promotionsById.put(wmPromotionObject.getPromotionId(), wmPromotionObject);
                        this.indexByEventKey(wmPromotionObject);
                        prefetchPromotionContent(wmPromotionObject, processedPromotionIds);
                        // Onboarding goals are gathered only for top-level promotions, not for
                        // linked ones.
                        prefetchOnboardingGoals(wmPromotionObject);
                        prefetchActionContent(wmPromotionObject, processedPromotionIds);
                        savedContent.add(promotionContent);
                        AbbiLog.info("Campaign " + wmPromotionObject.getPromotionId() +" was fetched from server:\n" +
                                "Campaign type - " + wmPromotionObject.getCls().getDisplayName() +
                                " ; Campaign trigger - " + wmPromotionObject.getTrigger().getLabel() + "\n");
                    }
                } catch (Exception e) {
                    AbbiLog.error("===ERR getPromotionContent " + e.getLocalizedMessage());
                }
            }
            // Counted inside the lock, so two concurrent answers can't both miss or both hit the
            // final count. Example: with size 3, whichever call arrives third runs the final
            // steps, once.
            processedCount++;
            allProcessed = processedCount == size;

            if (allProcessed) {
                // Sorting waits for the last answer because answers arrive in any order.
                sortByPriority(staticPromotions);
                sortByPriority(happyMomentPromotions);
                sortByPriority(launcherPromotions);
                try {
                    Iterator<WMPromotionObject> staticPromoIterator = staticPromotions.iterator();
                    while (staticPromoIterator.hasNext()) {
                        WMPromotionObject promotionObject = staticPromoIterator.next();
                        if (promotionObject != null && promotionObject.getCls() == CampaignTypes.CampaignType.LAUNCHER) {
                            launcherPromotions.add(promotionObject);
                            staticPromoIterator.remove();
                        }
                    }
                } catch (Exception e) {
                    AbbiLog.error("===ERR set launcher promotions " + e.getLocalizedMessage());
                }

                recordUriStatistics();

                // The store is written here only when this final answer came from the server.
                if (!fromCache){
                    savePromotionData();
                }
            }
        }

        // Runs after the monitor is released, so PromotionManager2 initializes without this
        // object's lock held.
        if (allProcessed) {
            PromotionManager2.getInstance().initialize(context);
        }
    }

    /**
     * "PROMOTION_DATA" is read as an earlier campaign list under "*". The cached content is used
     * only when that list has this id with a revision_id equal to the new campaign's. Example:
     * "r5" in both gives true after handling the cached content; "r5" against "r6" gives false,
     * and the server is asked. A missing "*" array throws inside the try and also gives false.
     */
    private boolean loadCachedPromotion(long campaignId, JSONObject content, int size) {
        try {
            JSONObject campaigns = PersistentStore.getInstance().readJson("PROMOTION_DATA");

            if (campaigns != null){
                JSONArray promotions = campaigns.optJSONArray("*");

                JSONObject cachedContent = PersistentStore.getInstance().readJson("PROMOTION_CONTENT");

                if (cachedContent != null){
                    for (int i = 0; i < promotions.length(); i++){
                        JSONObject data = (JSONObject)promotions.get(i);
                        if (campaignId == data.optLong("_id")){
                            if (content.optString("revision_id").equals(data.optString("revision_id"))){

                                AbbiLog.debug("promotion : " + campaignId + " has the same revisionId, taking promotion from the cache");
                                JSONObject promotion = cachedContent.optJSONObject(String.valueOf(campaignId));

                                // The revision matches but no content was cached, so the server is
                                // asked.
                                if (promotion == null){
                                    return false;
                                }

                                handlePromotionContent(promotion, content, size, true);
                                return true;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            AbbiLog.error("Failed to handle with cached promotion");
        }

        return false;
    }

    /**
     * While a bubble is showing the list passes unfiltered. Otherwise a campaign needs "enabled"
     * to be true, or the settings view to be visible, before its status is checked.
     */
    private List<JSONObject> filterEligibleCampaigns(List<JSONObject> campaigns) {
        if (!StateManager.getInstance().isShowingBubble()){
            List<JSONObject> tempCampaigns = new ArrayList<>();

            Storage abbiPrefsManager = Storage.getInstance();

            for (JSONObject campaign : campaigns) {
                if (StateManager.getInstance().isSettingsVisible() || campaign.optBoolean("enabled", false)) {
                    String promotionStatus = null;
                    long campaignId = campaign.optLong("_id");
                    int cap = campaign.optInt("cap", 1);
                    String timeUnit = "";
                    int interval = 1;

                    // A cap of -1 means no limit and becomes Integer.MAX_VALUE for the count
                    // comparisons below.
                    if (cap == -1) {
                        cap = Integer.MAX_VALUE;
                    }

                    try {
                        // Without "frequency.betweenSessions", the defaults (interval 1, unit "")
                        // go to PeriodUtils; an object present but lacking "interval" gives 0
                        // through optInt.
                        final JSONObject frequency = campaign.optJSONObject("frequency");

                        if (frequency != null) {
                            JSONObject betweenSessions = frequency.optJSONObject("betweenSessions");

                            if (betweenSessions != null) {
                                interval = betweenSessions.optInt("interval");
                                timeUnit = betweenSessions.optString("type");
                            }
                        }
                    } catch (Exception e) {
                        AbbiLog.error("" + e.getMessage());
                    }

                    promotionStatus = abbiPrefsManager.getPromotionStatus(campaignId);
                    int impressionCount = abbiPrefsManager.getImpressionCount(campaignId);

                    // With no stored status the campaign loads without any cap or period check.
                    if (promotionStatus == null) {
                        tempCampaigns.add(campaign);
                    } else {
                        switch (promotionStatus) {
                            // A "maybe" campaign comes back only after its maybe period ends and
                            // while under cap, and "never" drops it. Any other status needs both
                            // the cap and the between-session period. Example: with cap 3, a count
                            // of 2 and the period passed, it is kept; a count of 3 drops it.
                            case "abbi://maybe":
                                if (PeriodUtils.isMaybeExpired(campaignId)) {
                                    if (impressionCount < cap) {
                                        tempCampaigns.add(campaign);
                                    } else {
                                        AbbiLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", campaignId));
                                    }
                                } else {
                                    AbbiLog.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", campaignId));
                                }
                                break;
                            case "abbi://never":
                                AbbiLog.info(String.format("Campaign %s will not be shown because CTA never was tapped", campaignId));
                                break;
                            case "abbi://ok":
                            case "abbi://close":
                            default:
                                if (impressionCount < cap && PeriodUtils.hasPeriodPassed(campaignId, interval, timeUnit)) {
                                    tempCampaigns.add(campaign);
                                } else {
                                    AbbiLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", campaignId));
                                }
                                break;
                        }
                    }
                }
            }

            return tempCampaigns;
        } else {
            return campaigns;
        }
    }

    /**
     * Walkthroughs are scanned step by step, and any other promotion is cast to PromotionStep and
     * its own elements scanned. Only top-level elements are passed; collectOnboardingGoals looks
     * one level into each group.
     */
    private void prefetchOnboardingGoals(WMPromotionObject promotion) {
        try{
            if (promotion.isWalkthrough()) {
                List<PromotionStep> steps = ((Tour) promotion).getSteps();
                for (PromotionStep step: steps) {
                    if (step.getElements() != null) {
                        for (ContentElement element : step.getElements()) {
                            collectOnboardingGoals(promotion.getPromotionId(), element);
                        }
                    }
                }
            } else {
                ContentElement element;
                if (((PromotionStep) promotion).getElements() != null) {
                    for (int i = 0; i < ((PromotionStep) promotion).getElements().size(); i++ ) {
                        element = ((PromotionStep) promotion).getElements().get(i);
                        collectOnboardingGoals(promotion.getPromotionId(), element);
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to handle with OnBoarding Goals " + e.getMessage());
        }
    }

    /**
     * Every call passes the full count so that handlePromotionContent knows which answer is last.
     */
    private void fetchAllPromotions(List<JSONObject> campaigns){
        for (JSONObject campaign: campaigns){
            fetchPromotionFromServer(campaign, campaigns.size());
        }
    }

    /**
     * Sorts a list of promotions by priority.
     *
     * @param promotions promotions to be sorted
     */
    private void sortByPriority(List<WMPromotionObject> promotions) {
        // Bubble sort into descending priority. Only a strictly higher next priority causes a
        // swap, so equal priorities keep their order. Each pass moves the lowest to the end, so
        // size shrinks, and a pass with no swap stops early. Example: [1, 3, 2] becomes [3, 2, 1]
        // after pass one; pass two swaps nothing and stops.
        boolean sorted;
        int size = promotions.size();

        while (size > 0 ) {
            sorted = true;

            for (int i = 0; i < size - 1; i++) {
                WMPromotionObject current = promotions.get(i);
                WMPromotionObject next = promotions.get(i + 1);

                if (next.getPriority() > current.getPriority()) {
                    promotions.set(i + 1, current);
                    promotions.set(i, next);
                    sorted = false;
                }
            }

            if (sorted) {
                break;
            }

            size--;
        }
    }

    /**
     * Flat a nested list of multiple widget groups.
     *
     * @param elements list of nested groups
     * @return a flat list of elements
     */
    private List<ContentElement> flattenElements(List<ContentElement> elements) {
        // Keeps the given elements first, then appends each group's flattened children after them,
        // so groups stay in the list beside their contents. Example: [A, G(B, H(C))] gives [A, G,
        // B, H, C].
        List<ContentElement> flattenedElements = new ArrayList<>(elements);

        for (ContentElement item : elements) {
            if (item instanceof WidgetGroup2) {
                WidgetGroup2 group = (WidgetGroup2) item;
                List<ContentElement> widgets = group.getWidgets();

                if (widgets != null) {
                    flattenedElements.addAll(flattenElements(widgets));
                }
            }
        }

        return flattenedElements;
    }

    /**
     * Campaigns missing from the cache are passed on as null content, which counts as an answer
     * without adding a promotion; with fromCache set to true the store isn't rewritten.
     */
    private void loadPromotionsFromCache(final List<JSONObject> data) {
        try {
            final JSONObject cached = PersistentStore.getInstance().readJson("PROMOTION_CONTENT");

            if (cached != null) {
                for (JSONObject item : data) {
                   final JSONObject promotionContent = cached.optJSONObject(String.valueOf(item.optLong("_id")));
                   handlePromotionContent(promotionContent, item, data.size(), true);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }
    }

    /*
    * clears the "oblist_*" user attributes of campaigns that are not in the campaigns list
    * */
    private void removeStaleOnboardingAttributes(final List<JSONObject> campaigns) {
        // Runs off the calling thread. Collects the ids behind every "oblist_" attribute and
        // clears, by setting null, those whose id isn't among the received campaigns. Example:
        // attributes "oblist_7" and "oblist_9" with campaigns 7 and 8 clear only "oblist_9". An
        // empty campaign list clears nothing.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!campaigns.isEmpty()){
                        final Map<String, Object> attributes = UserData.getInstance().getUserAttributes().getAll();
                        final Set<String> keysToUpdate = new HashSet<>();

                        if (!attributes.isEmpty()) {
                            boolean wasUpdated = false;

                            Iterator<String> iterator = attributes.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (key.startsWith("oblist_")) {
                                    wasUpdated = true;

                                    // Splitting on the prefix gives "" and then the id; "oblist_9"
                                    // becomes ["", "9"].
                                    String arr[] = key.split("oblist_");

                                    if (arr.length > 1){
                                        keysToUpdate.add(arr[1]);
                                    }
                                }
                            }

                            if (wasUpdated){
                                final Set<String> campaignIds = new HashSet<>();

                                for(JSONObject campaign: campaigns) {
                                    // Ids are compared as text, so Long.toString must match the
                                    // form written by String.format with "%d".
                                    campaignIds.add(Long.toString(campaign.optLong("_id")));
                                }

                                Iterator<String> iteratorKeysToUpdate = keysToUpdate.iterator();
                                while (iteratorKeysToUpdate.hasNext()){
                                    String currentCampaignId = iteratorKeysToUpdate.next();
                                    if (!campaignIds.contains(currentCampaignId)){
                                        String keyToRemove = "oblist_" + currentCampaignId;
                                        ABBI.setUserAttribute(keyToRemove, null);
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    AbbiLog.error("failed to remove unnecessary onBoarding attribute " + e.getMessage());
                }
            }
        });

        task.start();
    }

    private void applyContextSetting() {
        // Only a non-null median time changes the sample rate; otherwise UserData keeps its value.
        if (context.getMedianTime() != null) {
            UserData.getInstance().setSampleRate(context.getMedianTime().doubleValue());
        }
    }

    private void registerContextAttributes(){
        try{
            // Highlighting runs only when the config has elements; failures are logged and don't
            // stop construction.
            if (context.getElements() != null) {
               ElementHighlighter.getInstance().highlight(context.getFilterTerms(), context.getElements(), 0);
            }
        }
        catch (Exception e){
            AbbiLog.error(e.toString());
        }
    }

    private void savePromotionData(){

        // Nothing is persisted while the settings view is visible. Each save replaces the whole
        // "PROMOTION_CONTENT" entry with every item in savedContent, keyed by "promotion_id".
        if (!StateManager.getInstance().isSettingsVisible()){
            JSONObject dataObj = new JSONObject();
            try {

                for (int i = 0; i < savedContent.size(); i++){
                    dataObj.put(savedContent.get(i).optString("promotion_id"), savedContent.get(i));
                }

                PersistentStore.getInstance().saveSecured("PROMOTION_CONTENT", dataObj.toString());
                AbbiLog.debug("save Promotion Data When Loading Finished for offline");
            }catch (Exception e){
                AbbiLog.error("savePromotionDataWhenLoadingFinished");
            }
        }
    }

    public AppConfig getContext() {
        return context;
    }


    /**
     * Returns null for an id never loaded.
     */
    public WMPromotionObject getPromotionById(long promotionId) {
        return promotionsById.get(promotionId);
    }


    /**
     * Public entry for link and image prefetching; callers pass one id set per chain, so a
     * repeated link is fetched once.
     */
    public void prefetchPromotionContent(WMPromotionObject promotion, Set<Long> processedPromotionIds) {
        if (promotion.isWalkthrough()) {
            prefetchWalkthroughContent((Tour)promotion, processedPromotionIds);
        } else {
            prefetchRichContent((PromotionStep)promotion, processedPromotionIds);
        }
    }

    /**
     * Returns the live array, not a copy; it stays empty until the last content answer arrives.
     */
    public LongSparseArray<List<UriStatistic>> getUriStatistics() {
        return uriStatistics;
    }

    /**
     * Only the first match counts, with happy moments checked before static promotions; launcher
     * promotions and ids in neither list are ignored.
     */
    public void incrementDisplayCount(long promotionId) {
        for (WMPromotionObject promotionObject : happyMomentPromotions) {
            if (promotionObject.getPromotionId() == promotionId) {
                promotionObject.increaseDisplayCount();
                return;
            }
        }

        for (WMPromotionObject promotionObject : staticPromotions) {
            if (promotionObject.getPromotionId() == promotionId) {
                promotionObject.increaseDisplayCount();
                return;
            }
        }
    }

    /**
     * Follows three link sources: each action's CTA, a step's back-cover CTA, and, for SWT
     * promotions, the connected campaign of each step of type 7. Any failure ends the rest of the
     * scan.
     */
    public void prefetchActionContent(WMPromotionObject mediaPromotion, Set<Long> alreadyPrefetchedIDs) {
        try {
            List<PromotionAction> actions = mediaPromotion.getActions();

            if (actions != null) {
                for (PromotionAction action : actions) {
                    final String cta = action.getCta();
                    prefetchLinkedPromotion(cta, alreadyPrefetchedIDs);
                }
            }
            if (mediaPromotion instanceof PromotionStep && ((PromotionStep) mediaPromotion).getBackcoverCta() != null) {
                final String cta = ((PromotionStep) mediaPromotion).getBackcoverCta();
                prefetchLinkedPromotion(cta, alreadyPrefetchedIDs);
            }

            if (mediaPromotion.isSWT()) {
                for (PromotionStep step : ((Tour) mediaPromotion).getSteps()) {
                    if (step.getStepType() == 7) {
                        prefetchLinkedPromotion(step.getConnectedCampaign(), alreadyPrefetchedIDs);
                    }
                }
            }

        } catch (Exception e) {
            AbbiLog.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * Get all promotions grouped by their event key.
     *
     * @return promotions grouped by event key
     */
    public Map<String, List<WMPromotionObject>> getPromotionsByEventKey() {
        // Live map, so callers see later additions.
        return promotionsByEventKey;
    }

    /**
     * Scans from the end and removes one matching entry.
     */
    public void removeLauncherPromotion(long promotionId) {
        try {
            for (int i = launcherPromotions.size() - 1; i >= 0; i--) {
                if (launcherPromotions.get(i).getPromotionId() == promotionId) {
                    launcherPromotions.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public List<WMPromotionObject> getHappyMomentPromotions() {
        return happyMomentPromotions;
    }

    public void removePromotion(long promotionId) {
        try {
            for (int i = staticPromotions.size() - 1; i >= 0; i--) {
                String cta = staticPromotions.get(i).getLastCta();
                if (staticPromotions.get(i).getPromotionId() == promotionId
                        && (staticPromotions.get(i).didReachInSessionCappingLimit() || cta != null && (cta.equals("abbi://never") || cta.equals("abbi://maybe")))) {
                    staticPromotions.remove(i);
                    return;
                }
            }

            for (int i = happyMomentPromotions.size() - 1; i >= 0; i--) {
                if (happyMomentPromotions.get(i).getPromotionId() == promotionId) {
                    happyMomentPromotions.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public List<WMPromotionObject> getStaticPromotions() {
        return staticPromotions;
    }

    public List<WMPromotionObject> getLauncherPromotions() {
        return launcherPromotions;
    }

    /**
     * The key is a goal map and the value a promotion id, as filled by collectOnboardingGoals.
     */
    public Map<Map<String, String>, Long> getOnboardingListIds() {
        return onboardingListIds;
    }

    /**
     * Empties the three trigger lists and the other manager's dynamic promotions; the id, priority
     * and event-key indexes keep their entries.
     */
    public void clearPromotions() {
        try {
            PromotionManager2.getInstance().clearDynamicPromotions();
            happyMomentPromotions.clear();
            staticPromotions.clear();
            launcherPromotions.clear();
        } catch (Exception e) {
            AbbiLog.error("Couldn't clearAllPromotionArrays %s", e.getMessage());
        }
    }

    public void markSeen(long promotionId) {
        incrementDisplayCount(promotionId);
    }

    /**
     * Returns the same map as getOnboardingListIds.
     */
    public Map<Map<String, String>, Long> getOnboardingGoals() {
        return onboardingListIds;
    }

    public void clear() {
        clearPromotions();
    }

    // the fetch failed: the campaigns already held stay, and waiters are told the data is in
    public void handleLoadFailure() {
        notifyDataFetched();
    }

    public void notifyDataFetched() {
        // The event carries no payload; the constructor's empty cases and handleLoadFailure post
        // it too.
        EventBus2.getInstance().post("walkme.sdk.DATA_FETCHED", null);
    }
}
