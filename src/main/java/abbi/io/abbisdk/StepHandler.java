/*
 * Step behaviour run by StepScheduler; repeat count and delay in milliseconds are read before the
 * first run.
 */
package abbi.io.abbisdk;

public interface StepHandler {
    void execute(PromotionStep step, StepScheduler.StepCallback callback);
    int getRepeatCount();
    int getRepeatDelay();
}
