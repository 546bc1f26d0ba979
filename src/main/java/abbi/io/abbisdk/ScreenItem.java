/*
 * Holds a title, id, type and active flag for one list entry, and provides static converters that
 * turn feature elements, screen data items and goal descriptors into such entries. Each converter
 * keeps the input order. Screens and features are marked inactive, while a goal's activity comes
 * from its enabled flag. An exception during conversion is logged, and the entries built so far
 * are returned.
 */
package abbi.io.abbisdk;

import java.util.LinkedList;
import java.util.List;

public class ScreenItem {
    private String title;
    private String id;
    private boolean active;
    private String type;

    public ScreenItem() {

    }


    /**
     * A null list throws inside the try, so the method returns an empty list.
     */
    public static List<ScreenElementItem> convertCampaigns(List<FeatureElement> campaigns) {
        List<ScreenElementItem> items = new LinkedList<>();

        try {
            for (int i = 0; i < campaigns.size(); i++) {
                FeatureElement c = campaigns.get(i);
                ScreenElementItem item = new ScreenElementItem(c);
                item.setTitle(c.getName());
                item.setId(c.getId());
                item.setActive(false);
                items.add(item);
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }

        return items;
    }

    public static List<ScreenItem> convertScreens(List<DataItem> screens) {
        List<ScreenItem> items = new LinkedList<>();

        // Null or empty input returns a new empty list.
        if (screens == null || screens.size() == 0) return items;

        try {
            for (int i = 0; i < screens.size(); i++) {
                DataItem screen = screens.get(i);
                ScreenItem item = new ScreenItem();
                item.setId(screen.getId());
                item.setTitle(screen.getName());
                // The screen's data value is stored as the entry's type.
                item.setType(screen.getData());
                item.setActive(false);
                items.add(item);
            }
        } catch (Exception e) {
            AbbiLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return items;
    }

    public static List<ScreenItem> convertGoals(List<GoalDescriptor> goals) {
        List<ScreenItem> items = new LinkedList<>();

        if (goals == null || goals.size() == 0) return items;

        try {
            for (int i = 0; i < goals.size(); i++) {
                GoalDescriptor goal = goals.get(i);
                ScreenItem item = new ScreenItem();
                item.setId(goal.getGoalId());
                item.setTitle(goal.getLabel());
                // A goal whose id is "RBG" is labelled "Rule Based Goal", and any other id gives
                // "API Goal". A null id throws and stops the loop.
                item.setType(goal.getId().equals("RBG") ? "Rule Based Goal" : "API Goal");
                item.setActive(goal.isEnabled());
                items.add(item);
            }

        } catch (Exception e) {
            AbbiLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return items;
    }


    public void setTitle(String _title) {
        title = _title;
    }

    public void setId(String _id) {
        id = _id;
    }

    public void setType(String _type) {
        type = _type;
    }

    public void setActive(boolean _active) {
        active = _active;
    }

    public String getTitle() {
        return this.title;
    }

    public String getId() {
        return this.id;
    }

    public boolean isActive() {
        return this.active;
    }

    public String getType() {
        return this.type;
    }

    public boolean isChecked() {
        // The checked state is the active flag itself.
        return isActive();
    }

    public static List<ScreenElementItem> convertElements(List<FeatureElement> elements) {
        // Elements are converted exactly as campaigns are.
        return convertCampaigns(elements);
    }
}
