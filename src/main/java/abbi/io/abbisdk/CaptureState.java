/*
 * Read-only snapshot of a tour, copied once in the constructor and then exposed through getters;
 * only index can change afterwards. A null tour leaves every field at its default of null, 0 or
 * false.
 */
package abbi.io.abbisdk;

import java.util.List;

public class CaptureState {

    private String name;
    private CampaignTrigger.TriggerType promotionEvents;
    private long timestamp;
    private PromotionStep target;
    private int width;
    private int height;
    private List<PromotionStep> steps;
    private int count;
    private boolean first, last, enabled;
    private CampaignTypes.CampaignType elementClass;
    /**
     * Starts at 0 and changes only through setIndex; it never comes from the tour.
     */
    private int index = 0;

    public CaptureState(Tour snipper, boolean first, boolean last, boolean enabled) {
        // The flag arguments are stored only for a non-null tour; otherwise first, last and
        // enabled stay false whatever was passed.
        if (snipper != null) {
            this.name = snipper.getName();
            this.promotionEvents = snipper.getPromotionEventsData().getTriggerType();
            this.timestamp = snipper.getPromotionEventsData().getTimestamp();
            this.target = snipper.getCurrentStep();
            // width holds the tour's current step index and height its total step count; neither
            // is a pixel size.
            this.width = snipper.getCurrentStepIndex();
            this.height = snipper.getStepCount();
            this.steps = snipper.getSteps();
            // The edited step count, kept apart from the total in height.
            this.count = snipper.getEditedStepCount();
            this.first = first;
            this.last = last;
            this.enabled = enabled;
            this.elementClass = snipper.getCls();
        }
    }

    public CampaignTypes.CampaignType getElementClass() {
        return elementClass;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public CampaignTrigger.TriggerType getPromotionEvents() {
        return promotionEvents;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PromotionStep getTarget() {
        return target;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<PromotionStep> getSteps() {
        return steps;
    }

    public int getCount() {
        return count;
    }

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIndex() {
        return index;
    }
}
