/*
 * Holds a goal's goal id, id, label and enabled flag.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class GoalDescriptor {

    private String goalId;

    private String id;

    private String label;

    private boolean enabled = false;

    public GoalDescriptor() {

    }

    /**
     * Package-private. It reads only goal_id and id, which become empty strings when absent, and
     * leaves label null and enabled false.
     */
    GoalDescriptor(JSONObject json) {
        this.goalId = json.optString("goal_id");
        this.id = json.optString("id");
    }

    public String getGoalId() {
        return goalId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setGoalId(String goalId) {
        this.goalId = goalId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }
}
