/*
 * Never yields a result: execute always requests a repeat, and with a count of 0 the scheduler
 * stops after one run.
 */
package abbi.io.abbisdk;

public class NoopStepHandler implements StepHandler {
    @Override
    public int getRepeatCount() {
        return 0;
    }

    public int getRepeatDelay() {
        return 0;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        if (callback != null) callback.onRepeat();
    }
}
