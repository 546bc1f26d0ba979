/*
 * Completes a step immediately: zero delay means the scheduler runs it at once, and execute
 * reports a null result.
 */
package abbi.io.abbisdk;

public class InstantStepHandler implements StepHandler {

    @Override
    public int getRepeatCount() {
        return 0;
    }

    @Override
    public int getRepeatDelay() {
        return 0;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        callback.onResult(null);
    }
}
