/*
 * Each call checks once whether the waiting step may end. If the next step is an overlay step with
 * an element, it looks for that element on the current activity; otherwise it waits for the
 * tracked screen to differ from the callback's current screen. It calls onResult(null) when done
 * and onRepeat otherwise.
 */
package abbi.io.abbisdk;

// Step type 3 ("wait"): polls until the next step's element is on screen, or the screen changed
public class PollingStepHandler implements StepHandler {
    @Override
    public int getRepeatCount() {
        return 40;
    }

    @Override
    public int getRepeatDelay() {
        return 500;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        boolean done;
        PromotionStep next = callback.nextStep();
        if (next != null && next.isOverlayStep() && next.getElement() != null) {
            ElementResult result = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), next.getElement(), false, true);
            done = result != null && result.isFound();
        } else {
            String screen = EventTracker.getInstance().getCurrentView();
            // A null screen never counts as a change.
            done = screen != null && !screen.equals(callback.getCurrentScreen());
        }
        if (done) callback.onResult(null);
        else callback.onRepeat();
    }
}
