package abbi.io.abbisdk;

import android.graphics.Point;

public class NodeItem extends GridItem {

    private int type;
    private String title;
    private String subtitle;
    private boolean active;
    private boolean visible;
    private int count;
    private Point position;
    private boolean selected;
    private boolean expanded;
    private Integer priority;
    private boolean pinned;
    private int colorIndex;
    private boolean published;
    private boolean deletable;

    public NodeItem(int type, String title, boolean active, boolean visible, Point position, Integer priority, int colorIndex, boolean pinned, String subtitle, boolean published, boolean deletable) {
        this.type = type;
        this.title = title;
        this.active = active;
        this.visible = visible;
        this.position = position;
        this.priority = priority;

        this.colorIndex = colorIndex;
        this.pinned = pinned;
        this.subtitle = subtitle;
        this.published = published;
        this.deletable = deletable;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCount() {
        return count;
    }

    public Point getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getColorHex() {
        switch (colorIndex) {
            case 0:
                return "#01b768";
            case 1:
                return "#c479a0";
        }
        return null;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isSupportedType() {
        return type == 6 || type == 0 || type == 1;
    }

    public boolean isDeletable() {
        return deletable;
    }

}
