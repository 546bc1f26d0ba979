/*
 * Reports its result at once; the 500 ms delay serves as the scheduler's initial wait, and execute
 * never calls onRepeat.
 */
package abbi.io.abbisdk;

public class DelayedStepHandler implements StepHandler {
    @Override
    public int getRepeatCount() {
        return 40;
    }

    public int getRepeatDelay() {
        return 500;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        callback.onResult(null);
    }
}
