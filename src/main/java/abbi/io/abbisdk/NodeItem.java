/*
 * Holds the display state of one node. Most fields are set by the constructor; count, selected,
 * expanded, dimmed and visited are set later through setters. A second set of step-named accessors
 * reads and writes the same fields, for example getNumber and getAction both return count, and
 * setCurrent and isCaptured both use active, so a change made under one name shows under the
 * other. Colors come from colorIndex, while type and colorIndex decide isSupportedType and
 * isSelectable.
 */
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

    /**
     * Count, selected, expanded, dimmed and visited are not set here, so they start at 0 or false
     * until their setters run.
     */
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

    /**
     * Index 0 maps to "#01b768" and index 1 to "#c479a0"; any other index returns null, and
     * getStrokeColor returns the same value.
     */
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

    /**
     * True only for types 0, 1 and 6; isDismissible gives the same answer.
     */
    public boolean isSupportedType() {
        return type == 6 || type == 0 || type == 1;
    }

    public boolean isDeletable() {
        return deletable;
    }

    // Step-node view of the item: priority is the step uuid, count its number, active the current step,
    // pinned an edited step, deletable a step with a start-point segment, colorIndex the panel type
    private boolean dimmed;
    /**
     * Set only by setVisited and read only by hasArrow.
     */
    private boolean visited;

    public Integer getNodeId() {
        return priority;
    }

    public int getStepType() {
        return type;
    }

    public String getStepLabel() {
        return title;
    }

    public String getIconName() {
        return subtitle;
    }

    public Point getPoint() {
        return position;
    }

    public String getStrokeColor() {
        return getColorHex();
    }

    public void setNumber(int number) {
        setCount(number);
    }

    public int getNumber() {
        return count;
    }

    /**
     * Returns the same count that setNumber and setCount write.
     */
    public int getAction() {
        return count;
    }

    public void setFocused(boolean focused) {
        setSelected(focused);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setCurrent(boolean current) {
        setActive(current);
    }

    /**
     * Reads active, the same flag that setCurrent writes.
     */
    public boolean isCaptured() {
        return active;
    }

    /**
     * Any nonzero status sets pinned and 0 clears it, so setProgressStatus(2) makes both
     * isModified and isPinned return true.
     */
    public void setProgressStatus(int status) {
        pinned = status != 0;
    }

    public boolean isModified() {
        return pinned;
    }

    /**
     * Returns deletable, which only the constructor sets.
     */
    public boolean isOverride() {
        return deletable;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean hasArrow() {
        return visited;
    }

    public int getLinkType() {
        return colorIndex;
    }

    // a linked campaign can't be opened from the editing panel
    public boolean isSelectable() {
        // False only when type is 7 and colorIndex is 1; for example, type 7 with colorIndex 0 is
        // still selectable, and isLocked is always the opposite of this result.
        return type != 7 || colorIndex != 1;
    }

    public boolean isLocked() {
        return !isSelectable();
    }

    // a second tap on the current capturable step asks to capture it again
    public boolean isDismissible() {
        return isSupportedType();
    }

}
