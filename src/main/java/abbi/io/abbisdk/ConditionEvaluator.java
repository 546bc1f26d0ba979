package abbi.io.abbisdk;

// Expands the macros of a step rule (steps_filter) and hands the literal expression to its callback
public class ConditionEvaluator {

    public interface RuleCallback {
        void onRuleReady(String rule, String filterId);
    }

    private final String rule;
    private final String filterId;
    private final RuleCallback callback;

    public ConditionEvaluator(String rule, String filterId, RuleCallback callback) {
        this.rule = rule;
        this.filterId = filterId;
        this.callback = callback;
    }

    public void load(long promotionId) {
        String expanded = PromotionEvaluator.getInstance().parseStepExpression(rule);
        AbbiLog.debug("Rule %s of campaign %s expanded to %s", filterId, promotionId, expanded);
        // a node without a rule (or one that failed to expand) is false
        if (callback != null) callback.onRuleReady(expanded == null ? "0" : expanded, filterId);
    }
}
