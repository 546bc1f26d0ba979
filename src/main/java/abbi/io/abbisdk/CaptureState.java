package abbi.io.abbisdk;

import java.util.List;

public class CaptureState {

    private String name;
    private Promotion.Events promotionEvents;
    private long timestamp;
    private Step target;
    private int width;
    private int height;
    private List<Step> steps;
    private int count;
    private boolean first, last, enabled;
    private ElementClass.Type elementClass;
    private int index = 0;

    public CaptureState(FlowData snipper, boolean first, boolean last, boolean enabled) {
        if (snipper != null) {
            this.name = snipper.getName();
            this.promotionEvents = snipper.getPromotionEventsData().getEvents();
            this.timestamp = snipper.getPromotionEventsData().getTimestamp();
            this.target = snipper.getTarget();
            this.width = snipper.getWidth();
            this.height = snipper.getHeight();
            this.steps = snipper.getSteps();
            this.count = snipper.getCount();
            this.first = first;
            this.last = last;
            this.enabled = enabled;
            this.elementClass = snipper.getCls();
        }
    }

    public ElementClass.Type getElementClass() {
        return elementClass;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public Promotion.Events getPromotionEvents() {
        return promotionEvents;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Step getTarget() {
        return target;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Step> getSteps() {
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
