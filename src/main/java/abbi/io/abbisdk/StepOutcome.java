/*
 * Holds the yes/no outcome of a condition step and resolves the step that follows it. The next
 * step id is looked up in the step's next-step map under "yes" or "no". That step is then fetched
 * from the promotion that owns the current step, which comes from AppDataStore while a bubble is
 * showing and from PromotionManager2 otherwise.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

// Result of a condition (split) step: the branch chosen by the rule
public class StepOutcome implements StepResult {
    private PromotionStep step;
    private boolean result;

    public StepOutcome(PromotionStep step, boolean result) {
        this.step = step;
        this.result = result;
    }

    public boolean getResult() {
        return result;
    }

    public PromotionStep getNextStep() {
        Integer nextId = step.getNextStepMap() != null ? step.getNextStepMap().get(result ? "yes" : "no") : null;
        if (nextId == null) return null;
        WMPromotionObject p = StateManager.getInstance().isShowingBubble()
                ? AppDataStore.getInstance().findPromotionById(step.getPromotionId())
                : PromotionManager2.getInstance().getPromotionById(step.getPromotionId());
        // Only a Tour can supply a step by id; any other promotion, or none, gives null.
        return p instanceof Tour ? ((Tour) p).getStepById(nextId) : null;
    }
}
