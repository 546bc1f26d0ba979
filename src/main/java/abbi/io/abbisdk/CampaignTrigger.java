/*
 * Holds the details of why a campaign is played: the trigger type, a label, a numeric timestamp, a
 * message, ordering values, a skippable flag and a priority level. Many accessors are aliases over
 * the same few fields. The timestamp also serves as the triggering campaign id, the message as the
 * triggering API id and source as the triggering campaign type, while setTracked and setNotified
 * both write clicked. Whichever setter runs last decides what every alias returns. getLevel, and
 * getPlayReason through it, can rewrite the stored level, so they are not pure reads.
 */
package abbi.io.abbisdk;

public class CampaignTrigger {
    private TriggerType triggerType;
    private String label;
    private long timestamp;
    private String message;

    private int position = 0;

    private boolean skippable = false;
    private int sortOrder = 0;

    /**
     * Starts at DEFAULT, so getLevel reports 0 unless setLevel or the skippable flag changes it.
     */
    private Level level = Level.DEFAULT;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Each constant carries the string that getTriggerName returns; DEFAULT's "auto" matches the
     * fallback used when no type is set.
     */
    public enum TriggerType {
        DEFAULT("auto"),
        LINKED_PROMOTION("linked"),
        TRIGGER_API( "trigger_API"),
        LAUNCHER( "launcher"),
        STATIC( "static"),
        HAPPY_MOMENT("happy_moment"),
        SAFE_START("safe_start"),
        CONNECT_TO_CAMPAIGN ("connected");

        public String label;

        TriggerType(String s) {
            this.label = s;
        }

        public String getLabel() {
            return this.label;
        }
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getSkippable() {
        return skippable;
    }
    public int getSortOrder() {
        return sortOrder;
    }
    public TriggerType getTriggerType() {
        return triggerType;
    }

    /**
     * Each value equals the constant's declaration position, from 0 for DEFAULT to 5 for
     * AUTOMATE_STEP, and getLevel returns this number rather than the constant.
     */
    public enum Level {

        DEFAULT(0),
        GROUP_STEP(1),
        SKIPPABLE(2),
        RELEVANT(3),
        SELECTED_STEP(4),
        AUTOMATE_STEP(5);

        private int value;

        Level(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public int getLevel() {
        // A skippable trigger always reports the SKIPPABLE level
        if(getSkippable()){
            // The assignment persists: after one call with skippable true, level stays SKIPPABLE
            // even if setSkippable(false) follows, until setLevel is called again.
            level = Level.SKIPPABLE;
        }
        return level.getValue();
    }

    public String getTriggerName() {
        // A null type yields "auto", the same name DEFAULT reports, so this string alone can't
        // tell the two apart.
        return triggerType == null?"auto":triggerType.getLabel();
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public boolean isStartTrigger() {
        // True for SAFE_START, LINKED_PROMOTION, CONNECT_TO_CAMPAIGN and LAUNCHER; false for
        // DEFAULT, TRIGGER_API, STATIC, HAPPY_MOMENT and a null type.
        return triggerType == TriggerType.SAFE_START ||triggerType == TriggerType.LINKED_PROMOTION || triggerType == TriggerType.CONNECT_TO_CAMPAIGN || triggerType == TriggerType.LAUNCHER ;
    }

    public boolean isTriggerApi(){
        return (triggerType == TriggerType.TRIGGER_API);
    }

    // triggering campaign (set when linked/connected): its id is kept in timestamp
    private String source;
    private int sequenceId = 0;
    private long impressionCount = 0;
    private boolean clicked = false;

    public String getEventKey() {
        return label;
    }

    public String getTrigger() {
        return getTriggerName();
    }

    public boolean isLinked() {
        return isStartTrigger();
    }

    public boolean isConnected() {
        return triggerType == TriggerType.CONNECT_TO_CAMPAIGN;
    }

    /**
     * isShowAll and getTriggerSource both reduce to isConnected, so each is true only for
     * CONNECT_TO_CAMPAIGN.
     */
    public boolean isShowAll() {
        return isConnected();
    }

    public boolean getTriggerSource() {
        return isShowAll();
    }

    public boolean isPreview() {
        // Reads StateManager's global state rather than anything stored in this trigger, so two
        // calls on the same object can differ.
        return StateManager.getInstance().isShowingBubble();
    }

    public boolean isSkippable() {
        return getSkippable();
    }

    public void setTime(long time) {
        setTimestamp(time);
    }

    public void setTriggeringCampaignId(long id) {
        // Writes the same field as setTimestamp and setTime, so the later of these calls decides
        // what getTimestamp and getTriggeringCampaignId return.
        setTimestamp(id);
    }

    public long getTriggeringCampaignId() {
        return timestamp;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTriggeringCampaignType(String type) {
        this.source = type;
    }

    public String getTriggeringCampaignType() {
        return source;
    }

    public String getTriggeringApiId() {
        // Returns the message field, so setMessage also sets this id.
        return message;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public long getImpressionCount() {
        return impressionCount;
    }

    public void setImpressionCount(long impressionCount) {
        this.impressionCount = impressionCount;
    }

    public int getPlayReason() {
        // Delegates to getLevel, so it can also change the stored level to SKIPPABLE.
        return getLevel();
    }

    public long getPlayCount() {
        return impressionCount;
    }

    public void setTracked(boolean tracked) {
        // Writes the same clicked flag as setNotified; isClicked reports whichever was called
        // last.
        this.clicked = tracked;
    }

    public boolean isClicked() {
        return clicked;
    }

    // a skippable step dismissed because its element is gone: counted as clicked, as ClickablePromotionView's setTracked
    public void setNotified(boolean notified) {
        this.clicked = notified;
    }
}
