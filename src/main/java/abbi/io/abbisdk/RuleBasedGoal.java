package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Adds a rule expression and an attributes object, read from the same JSON the superclass takes.
 * It also keeps its own enabled flag.
 */
public class RuleBasedGoal extends GoalDescriptor{
    private String expression;
    private JSONObject attributes;
    private boolean enabled2 = false;


    public RuleBasedGoal(JSONObject j) {
        super(j);
        try {     this.expression = j.optString("expression");
            // optJSONObject yields null when attributes is absent or not an object.
            this.attributes = j.optJSONObject("attributes"); } catch (Exception e) {        AbbiLog.error("WMRuleBasedGoalObject " + e.getMessage());      }
    }

    public void setEnabled2(boolean enabled2) {
        this.enabled2 = enabled2;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    /**
     * Reports enabled2, which starts false and changes only through setEnabled2.
     */
    public boolean getEnabled() {
        return enabled2;
    }

    public String getExpression() {
        return expression;
    }

}
