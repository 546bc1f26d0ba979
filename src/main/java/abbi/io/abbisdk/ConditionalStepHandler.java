/*
 * Decides a conditional step's outcome by evaluating a rule. execute looks up the step's
 * promotion, from AppDataStore while a bubble is showing and from PromotionManager2 otherwise, and
 * reads the rule stored under the step's filter id in the tour's steps filter. It hands that rule
 * to a ConditionEvaluator, whose ready callback evaluates the expression and reports a StepOutcome
 * to the scheduler callback. A missing or non-Tour promotion, an empty rule or any exception
 * reports a false outcome instead. Repeat count and delay are zero.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import org.json.JSONObject;

public class ConditionalStepHandler implements StepHandler {

    /**
     * Replaced by each execute call, so it refers only to the latest evaluation.
     */
    private ConditionEvaluator conditionTask;

    ConditionalStepHandler() {
    }

    @Override
    public int getRepeatCount() {
        return 0;
    }

    public int getRepeatDelay() {
        return 0;
    }

    @Override
    public void execute(final PromotionStep step, final StepScheduler.StepCallback callback) {
        try {
            WMPromotionObject protionObject;
            if (StateManager.getInstance().isShowingBubble())
                protionObject = AppDataStore.getInstance().findPromotionById(step.getPromotionId());
            else
                protionObject = PromotionManager2.getInstance().getPromotionById(step.getPromotionId());

            // instanceof is false for null, so a promotion that was not found also ends here with
            // a false outcome.
            if (!(protionObject instanceof Tour)) {
                callback.onResult(new StepOutcome(step, false));
            } else {
                Tour wt = (Tour) protionObject;
                JSONObject cta = wt.getStepsFilter();

                // The null fallback makes an absent key yield null, which isEmpty treats the same
                // as an empty string.
                String ruleStr = cta.optString(step.getFilterId(), null);
                if (TextUtils.isEmpty(ruleStr)) {
                    callback.onResult(new StepOutcome(step, false));
                } else {
                    conditionTask = new ConditionEvaluator(ruleStr, step.getFilterId(), new ConditionEvaluator.RuleCallback() {
                        @Override
                        public void onRuleReady(String rule, String filterId) {
                            if (rule == null || TextUtils.isEmpty(rule)) {
                                StepOutcome stepOutcome = new StepOutcome(step, false);
                                callback.onResult(stepOutcome);
                            } else {
                                // parseBoolean returns true only for "true" in any letter case, so
                                // any other evaluator output, including null, gives a false
                                // outcome.
                                boolean result = Boolean.parseBoolean(ExpressionEvaluator2.evaluate(rule));
                                StepOutcome stepOutcome = new StepOutcome(step, result);
                                callback.onResult(stepOutcome);
                            }
                        }
                    });
                    conditionTask.load(step.getPromotionId());
                }
            }
        } catch (Exception e) {
            // A null steps filter or a failed lookup also lands here and reports false rather than
            // leaving the callback unanswered.
            callback.onResult(new StepOutcome(step, false));
        }
    }
}
