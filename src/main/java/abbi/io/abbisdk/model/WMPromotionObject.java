/*
 * Turns one campaign definition from JSON into a model object holding its trigger, caps, revision
 * ids, actions, labels and display settings. The static factory reads the "cls" key and builds the
 * matching subclass, which runs this parsing through its own constructor. Two caps are checked at
 * display time: the lifetime cap against the impression count kept in Storage, and the in-session
 * cap against a counter that lives only in this object. Several checks cast this object to Tour or
 * PromotionStep according to its type, and toJson writes a subset of the parsed fields back out.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.Animation2;
import abbi.io.abbisdk.Storage;
import abbi.io.abbisdk.CampaignTrigger;
import abbi.io.abbisdk.CampaignTypes;
import abbi.io.abbisdk.InteractiveMessage;
import abbi.io.abbisdk.AbbiLog;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionStep;
import abbi.io.abbisdk.Tour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMPromotionObject {

    @SuppressWarnings("unused")
    public WMPromotionObject() {

    }

    /**
     * Reads every field with opt* calls, so missing keys fall back to defaults instead of
     * throwing; only a bad "actions" entry or a bad "campaign_labels" value is logged.
     */
    public WMPromotionObject(JSONObject json) {

        this();
        //trigger
        this.mPromotionId = json.optLong("_id");
        // The trigger is parsed first because parseTrigger also stores it in mPromotionEventsData;
        // that field's initializer has already run, so it is not null here.
        this.mTrigger     = parseTrigger(json.optInt("trigger"));
        this.mUrl = json.optString("url");
        this.mPriority = json.optInt("priority", 1);
        // A missing "cap" means one impression; a stored count of 1 then already hits
        // didReachCappingLimit.
        this.mCap = json.optInt("cap", 1);

        // A cap of -1 means no limit, so it becomes Integer.MAX_VALUE and the count comparison
        // never succeeds in practice.
        if(this.mCap == -1) {
            this.mCap = Integer.MAX_VALUE;
        }


        try {

            JSONObject frequency = json.optJSONObject("frequency");
            if (frequency != null) {
                JSONObject inSession = frequency.optJSONObject("inSession");
                if (inSession != null) {

                    String type = inSession.optString("type");

                    // Only the "impressions" type sets the in-session cap; any other type, or no
                    // "frequency" block, keeps the field's default of 1.
                    if (type.equals("impressions")) {

                        this.mInSessionCap = inSession.optInt("interval", 1);

                        // As with the lifetime cap, -1 removes the per-session limit.
                        if (this.mInSessionCap == -1) {
                            this.mInSessionCap = Integer.MAX_VALUE;
                        }

                    }

                }
            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage() + "");
        }

        this.mName     = json.optString("name");

        this.mIsActive = json.optBoolean("enabled");

        this.mCls = parseCls(json.optString("cls"));

        // The "key" string becomes the label of the trigger data, and toJson writes it back out
        // under "key".
        this.mPromotionEventsData.setLabel(json.optString("key", ""));

        this.mCampaignRevisionId = json.optString("campaign_revision_id");

        // Missing revision ids default to 1 for the promotion revision and to "-1" for the general
        // revision id.
        this.mPromotionRevisionId = json.optLong("promotion_revision_id", 1);

        this.mRevisionId = json.optString("revision_id", "-1");

        this.mUiType = json.optString("ui_type");

        mActions = new ArrayList<>();

        JSONArray actions = json.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    // Each action is parsed on its own, so one malformed entry is skipped and
                    // logged while the rest are still added.
                    mActions.add(new PromotionAction(actions.getJSONObject(i)));
                } catch (JSONException e) {
                    AbbiLog.error("Can't add action object from JSON - " + e.getMessage());
                }
            }
        }

        if (mName == null) {
            mName = json.optString("name");
        }

        // An id of 0 means "_id" was missing or zero, so the id is taken from "promotionID"
        // instead; if that is also missing it stays 0.
        if (mPromotionId == 0) {
            mPromotionId = json.optLong("promotionID");
        }

        JSONObject accessibility = json.optJSONObject("accessibility");
        // Yields null rather than false when there is no "accessibility" object, so callers can
        // tell "not set" from "set to false".
        mIsRequestAccessibilityFocus = accessibility != null ? accessibility.optBoolean("requestAccessibilityFocus") : null;

        // set direction
        this.mDirection = json.optString("direction", "ltr");

        // Set promotion labels
        mLabels = new ArrayList<>();
        // The list has to exist before setLabels adds to it, so it stays non-null even when
        // "campaign_labels" is absent.
        setLabels(json);

    }

    /**
     * Maps the server "cls" string to a campaign type; an unknown or empty string, the empty
     * default of optString, leaves the result null.
     */
    private static CampaignTypes.CampaignType parseCls(String cls) {
        CampaignTypes.CampaignType res1 = null;
        switch (cls) {
            case "PROMOTION_BUILDER":
                res1 = CampaignTypes.CampaignType.PROMOTION;
                break;
            case "WALKTHROUGH":
                res1 = CampaignTypes.CampaignType.WALKTHROUGH;
                break;
            case "SWT":
                res1 = CampaignTypes.CampaignType.SWT;
                break;
            case "SWT_SPLIT":
                res1 = CampaignTypes.CampaignType.SPLIT;
                break;
            case "SWT_PENDING":
                res1 = CampaignTypes.CampaignType.PENDING;
                break;
            case "SURVEY":
                res1 = CampaignTypes.CampaignType.SURVEY;
                break;
            case "NATIVE_SURVEY":
                res1 = CampaignTypes.CampaignType.NATIVE_SURVEY;
                break;
            case "LAUNCHER":
                res1 = CampaignTypes.CampaignType.LAUNCHER;
                break;
            case "WAIT_FOR":
                res1 = CampaignTypes.CampaignType.WAIT_FOR;
                break;
            case "WM_DATA":
                res1 = CampaignTypes.CampaignType.DATA;
                break;
            case "SWT_CONNECTED":
                res1 = CampaignTypes.CampaignType.CONNECTED;
                break;
        }
        return res1;
    }

    /**
     * Maps the numeric trigger code (-1 API, 0 happy moment, 1 static) to both enum forms; any
     * other code returns null and leaves the trigger of the event data unset.
     */
    private CampaignTypes.TriggerType parseTrigger(int trigger) {
        CampaignTypes.TriggerType res1 = null;
        switch (trigger) {
            case -1:
                res1 = CampaignTypes.TriggerType.TRIGGER_API;
                mPromotionEventsData.setTriggerType(CampaignTrigger.TriggerType.TRIGGER_API);
                break;
            case 0:
                res1 = CampaignTypes.TriggerType.HAPPY_MOMENT;
                mPromotionEventsData.setTriggerType(CampaignTrigger.TriggerType.HAPPY_MOMENT);
                break;
            case 1:
                res1 = CampaignTypes.TriggerType.STATIC;
                mPromotionEventsData.setTriggerType(CampaignTrigger.TriggerType.STATIC);
                break;
        }
        return res1;
    }

    /**
     * Chooses the subclass from "cls": promotions and both survey kinds become PromotionStep,
     * walkthroughs and SWT become Tour, launchers become InteractiveMessage. Every other type,
     * including SPLIT, PENDING, WAIT_FOR, DATA and CONNECTED, and an unknown cls return null, so
     * callers must check the result.
     */
    public static WMPromotionObject promotionWithData(JSONObject jsonPromo) {
        int version = jsonPromo.optInt("version");
        // The event id passed to the step constructors is always 0 here.
        long eventId = 0;
        WMPromotionObject promoObject = null;
        CampaignTypes.CampaignType key = WMPromotionObject.parseCls(jsonPromo.optString("cls"));
        if (key != null) {
            switch (key) {
                case PROMOTION:
                case SURVEY:
                case NATIVE_SURVEY:
                    promoObject = new PromotionStep(jsonPromo, version, eventId);
                    break;
                case WALKTHROUGH:
                case SWT:
                    promoObject = new Tour(jsonPromo, version);
                    break;
                case LAUNCHER:
                    promoObject = new InteractiveMessage(jsonPromo, version, eventId);
                    break;
            }
        }
        return promoObject;
    }

    private void setLabels(JSONObject json){
        try {
            JSONArray promotionLabels = json.optJSONArray("campaign_labels");
            if(promotionLabels != null) {
                for (int i = 0; i < promotionLabels.length(); i++) {
                    // getLong throws on a value that is not numeric, which ends the loop; labels
                    // added before that value are kept and the error is logged.
                    mLabels.add(promotionLabels.getLong(i));
                }
            }
        } catch (Exception e){
            AbbiLog.error("Failed to handle with promotion label " + e.getMessage());
        }
    }

    protected long mPromotionId;
    protected CampaignTypes.TriggerType mTrigger;
    private String mUrl;
    private int mPriority;
    protected int mCap;
    /**
     * Counts displays in memory since this object was built, separate from the impression count
     * kept in Storage.
     */
    private int mDisplayCount;
    /**
     * Defaults to 1, so without a "frequency" block the object reaches its in-session limit after
     * one display.
     */
    private int mInSessionCap = 1;
    private String mName;
    private boolean mIsActive;
    protected CampaignTypes.CampaignType mCls;
    private CampaignTrigger mPromotionEventsData = new CampaignTrigger();
    private String mCampaignRevisionId;
    private long mPromotionRevisionId;
    private String mRevisionId;
    private String mUiType;
    private List<PromotionAction> mActions;

    private Boolean mIsRequestAccessibilityFocus;
    private String mDirection;

    // List of campaign labels
    private ArrayList<Long> mLabels;

    /**
     * These three fields are never read from JSON; they only record state set at run time through
     * their setters.
     */
    private boolean mWasImpressionSent;
    private String mLastCta;
    private long mLastCtaId;


    public boolean isLauncher() {
        return mCls == CampaignTypes.CampaignType.LAUNCHER;
    }

    public boolean isShoutout() {
        return mCls == CampaignTypes.CampaignType.PROMOTION;
    }

    public boolean isNativeSurvey() {
        return mCls == CampaignTypes.CampaignType.NATIVE_SURVEY;
    }

    public boolean isWalkthrough() {
        return mCls == CampaignTypes.CampaignType.WALKTHROUGH || mCls == CampaignTypes.CampaignType.SWT;
    }

    /**
     * Reports whether the current walkthrough step is an overlay step; non-walkthroughs return
     * false, and any exception while reading the step is logged and also gives false.
     */
    public boolean isCurrentStepWT() {

        boolean res = false;

        try{

            if (isWalkthrough()) {
                // The cast relies on isWalkthrough being true only for objects the factory built
                // as Tour.
                Tour session = (Tour)this;
                res = session.getCurrentStep().isOverlayStep();
            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return res;
    }

    public void setPromotionId(long mPromotionId) {
        this.mPromotionId = mPromotionId;
    }

    public CampaignTypes.TriggerType getTrigger() {
        return mTrigger;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isSWT() {
        return mCls == CampaignTypes.CampaignType.SWT;
    }

    public void increaseDisplayCount() {
        mDisplayCount++;
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getCap() {
        return mCap;
    }

    /**
     * Reads the lifetime impression count from the shared Storage singleton on every call; for
     * example, a cap of 3 is reached once 3 impressions are stored for this id.
     */
    public boolean didReachCappingLimit() {
        return Storage.getInstance().getImpressionCount(mPromotionId) >= mCap;
    }

    /**
     * With the default cap of 1, the limit is reached as soon as increaseDisplayCount has run
     * once.
     */
    public boolean didReachInSessionCappingLimit() {
        return mDisplayCount >= mInSessionCap;
    }

    public int getPromotionCount() {
        return Storage.getInstance().getImpressionCount(mPromotionId);
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns true as soon as one step of a walkthrough has automation enabled; every other type
     * returns false without looking at steps.
     */
    public boolean isCampaignHasAutoSteps() {
        if (isWalkthrough()) {
            Tour w = (Tour) this;
            List<PromotionStep> steps = w.getSteps();
            for (PromotionStep step : steps) {
                if (step.isAutomationEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public CampaignTrigger getPromotionEventsData() {
        return mPromotionEventsData;
    }

    public String getCampaignRevisionId() {
        return mCampaignRevisionId;
    }

    public CampaignTypes.CampaignType getCls() {
        return mCls;
    }

    public void setCls(CampaignTypes.CampaignType cls) {
        mCls = cls;
    }

    public long getPromotionRevisionId() {
        return mPromotionRevisionId;
    }

    public Boolean getIsRequestAccessibilityFocus() {
        return mIsRequestAccessibilityFocus;
    }

    public String getDirection() {
        return mDirection;
    }

    public long getPromotionId() {
        return mPromotionId;
    }

    /**
     * Animation is skipped only when the chosen animation has a duration of -1. For walkthroughs
     * the current step's animation wins and the tour animation is the fallback; a missing
     * animation, or a type that is neither, counts as animate.
     */
    public boolean shouldAnimate() {
        Animation2 animation;

        if (isWalkthrough()) {
            Tour walkthrough = (Tour) this;
            animation = walkthrough.getCurrentStep().getAnimation();
            if (animation == null) {
                animation = walkthrough.getAnimation();
            }
        } else if (this instanceof PromotionStep) {
            animation = ((PromotionStep) this).getAnimation();
        } else {
            animation = null;
        }

        return animation == null || animation.getDuration() != -1;
    }

    public void setImpressionSent() {
        mWasImpressionSent = true;
    }

    public boolean wasImpressionSent() {
        return mWasImpressionSent;
    }

    public void setLastCta(String lastCta) {
        mLastCta = lastCta;
    }

    public String getLastCta() {
        return mLastCta;
    }

    public void setLastCtaId(long lastCtaId) {
        mLastCtaId = lastCtaId;
    }

    public long getLastCtaId() {
        return mLastCtaId;
    }

    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        // Any exception stops filling the object; it is logged and whatever was put so far is
        // returned.
        try {

            jsonObject.put("cls", mCls.getKey());
            // The trigger is written as a string of its code, although the constructor reads
            // "trigger" with optInt.
            jsonObject.put("trigger", Integer.toString(mTrigger.getCode()));
            jsonObject.put("key", mPromotionEventsData.getLabel());
            jsonObject.put("_id", mPromotionId);
            jsonObject.put("url", mUrl);
            jsonObject.put("priority", mPriority);
            jsonObject.put("cap", mCap);
            jsonObject.put("name", mName);
            jsonObject.put("enabled", mIsActive);
            jsonObject.put("promotion_revision_id", mPromotionRevisionId);
            jsonObject.put("direction", mDirection);
            jsonObject.put("revision_id", mRevisionId);

            if(this.mUiType != null) {
                jsonObject.put("ui_type", mUiType);
            }

            JSONArray actions = new JSONArray();

            if( this.mActions != null ) {

                for(int index = 0; index < this.mActions.size(); index++) {

                    PromotionAction action = mActions.get(index);

                    JSONObject jsonA = action.toJson();

                    // Actions keep their list order because each one is put at its own index.
                    actions.put(index, jsonA);
                }

                jsonObject.put("actions", actions);

            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return jsonObject;
    }


    public List<PromotionAction> getActions() {
        return mActions;
    }

    public ArrayList<Long> getLabels() {
        return mLabels;
    }

    /**
     * Includes only the identifying and capping fields, not actions, labels or revision ids.
     */
    @Override
    public String toString() {
        return "WMPromotionObject {" +
                "mPromotionId=" + mPromotionId +
                ", mTrigger='" + mTrigger + '\'' +
                ", mUrl=" + mUrl + '\'' +
                ", mPriority=" + mPriority + '\'' +
                ", mCap=" + mCap + '\'' +
                ", mName=" + mName +
                '}';
    }

}
