/*
 * Runs one promotion step at a time on the main looper; while a step's runnable is set, further
 * scheduleStep calls are ignored. The step's handler answers through a StepCallback: onResult
 * clears the runnable and forwards to the listener method matching the step type, while onRepeat
 * counts down and either reposts or stops. Repeat count, delay and last seen screen are shared
 * between the runnable and these callbacks.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

public class StepScheduler {
    /**
     * Non-null while a step is pending or repeating; it is what makes scheduleStep ignore new
     * steps.
     */
    private Runnable stepRunnable;
    private int repeatDelay;
    private int remainingRepeats;
    /**
     * Screen recorded at the last onResult; null until a step on this scheduler has produced one.
     */
    private String currentScreen = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface SchedulerListener {
        void onStepResult(StepResult result);
        void onStepFinished(boolean repeating);

        void onStepAction(StepResult result);

        void onStepSkipped();

        void onStepComplete();

        void onStepMessage();

        PromotionStep peekNextStep();
    }

    private SchedulerListener listener;

    public interface StepCallback {
        void onResult(StepResult result);

        void onRepeat();

        PromotionStep nextStep();

        String getCurrentScreen();
    }

    public StepScheduler(SchedulerListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the field is what lets the next scheduleStep call go through.
     */
    public void cancel() {
        if (stepRunnable != null) {
            handler.removeCallbacks(stepRunnable);
            stepRunnable = null;
        }
    }

    public synchronized void scheduleStep(final PromotionStep step) {
        if (stepRunnable == null) {
            // This local handler shadows the field, hence StepScheduler.this.handler below.
            final StepHandler handler = StepHandlerFactory.createHandler(step.getStepType());

            // Single-shot steps run once with no wait; otherwise, e.g., DelayedStepHandler waits
            // 500 ms before its first run too.
            remainingRepeats = step.isSingleShot() ? 0 : handler.getRepeatCount();
            repeatDelay = step.isSingleShot() ? 0 : handler.getRepeatDelay();

            stepRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.execute(step, new StepCallback() {
                            @Override
                            public void onResult(StepResult result) {
                                currentScreen = EventTracker.getInstance().getCurrentView();
                                // Cancelling before notifying the listener leaves the scheduler
                                // free, so the listener can schedule the next step from within
                                // this call.
                                cancel();

                                switch (step.getStepType()) {
                                    case 0:
                                    case 1:
                                        //Step element
                                        listener.onStepResult(result);
                                        break;
                                    case 2:
                                        listener.onStepSkipped();
                                        break;
                                    case 3:
                                    case 4:
                                        listener.onStepComplete();
                                        break;
                                    case 5:
                                        //Condition
                                        listener.onStepAction(result);
                                        break;
                                    case 7:
                                        //Message
                                        listener.onStepMessage();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onRepeat() {
                                // A count of N gives N runs: 40 means the first run plus 39
                                // reposts, the 40th onRepeat reaching 0; a count of 0 drops to -1
                                // and stops after one run.
                                remainingRepeats--;
                                boolean repeating = remainingRepeats > 0;
                                if (repeating) {
                                    StepScheduler.this.handler.postDelayed(stepRunnable, repeatDelay);
                                } else {
                                    cancel();
                                }
                                listener.onStepFinished(repeating);
                            }

                            @Override
                            public PromotionStep nextStep() {
                                return listener.peekNextStep();
                            }

                            @Override
                            public String getCurrentScreen() {
                                return currentScreen;
                            }
                        });
                    } catch (Exception e) {
                        // The runnable stays set after an exception, so later scheduleStep calls
                        // are ignored until cancel is called.
                        AbbiLog.error(e.toString());
                    }
                }
            };
            this.handler.postDelayed(stepRunnable, repeatDelay);
        }
    }
}
