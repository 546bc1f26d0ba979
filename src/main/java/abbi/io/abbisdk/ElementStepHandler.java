/*
 * Checks whether a step's target element is present in the current activity and reports back
 * through the scheduler callback. A found element is passed to onResult, and anything else calls
 * onRepeat. The handler advertises a repeat count of 40 and a delay of 500. A target that carries
 * a web element description is first resolved through ElementFinder.findAsync. The resolved
 * description is then copied into the step's target before the same synchronous locateElement
 * check runs. The callback is held only weakly, so results are dropped once it is no longer
 * reachable.
 */
package abbi.io.abbisdk;

import java.lang.ref.WeakReference;

public class ElementStepHandler implements StepHandler {

    /**
     * Overwritten by every execute call, so an asynchronous result that arrives after a later
     * execute is reported to the newer callback.
     */
    private WeakReference<StepScheduler.StepCallback> listener;

    @Override
    public int getRepeatCount() {
        return 40;
    }

    public int getRepeatDelay() {
        return 500;
    }

    private void checkElementVisible(PromotionStep step) {
        try {
            // The visibility requirement is switched off only when the step says visibility is
            // ignored.
            ElementResult result = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), step.getTarget(), !step.isVisibilityIgnored(), true);
            if (result != null && result.isFound()) {
                if (listener.get() != null) listener.get().onResult(result);
            } else {
                if (listener.get() != null) listener.get().onRepeat();
            }
        } catch (Exception e) {
            // The exception is only logged, so this attempt calls neither onResult nor onRepeat.
            AbbiLog.error(e.toString());
        }
    }

    @Override
    public void execute(final PromotionStep step, StepScheduler.StepCallback callback) {
        listener = new WeakReference<StepScheduler.StepCallback>(callback);
        // Web targets need the asynchronous lookup first, and all other targets are checked
        // immediately.
        if (step.getTarget().getDescription().hasWebElemDesc()) {
            loadElementAsync(step);
        } else {
            checkElementVisible(step);
        }
    }

    private void loadElementAsync(final PromotionStep step) {
        ElementFinder.findAsync(step.getTarget(), !step.isVisibilityIgnored(), new ElementFinder.Callback() {
            @Override
            public void onResult(ElementResult promotionElem) {
                try {
                    if (promotionElem != null) {
                        if (promotionElem.isFound()) {
                            ElementInfo info = promotionElem.getTarget().getDescription().getWebElemDesc();
                            // Writes the resolved web description into the step itself, so the
                            // locateElement call below searches with it.
                            step.getTarget().getDescription().setWebElemDesc(info);
                            ElementResult result = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), step.getTarget(), (!step.isVisibilityIgnored()), true);
                            if (result != null && result.isFound()) {
                                if (listener.get() != null) listener.get().onResult(result);
                            } else {
                                if (listener.get() != null) listener.get().onRepeat();
                            }
                        } else {
                            if (listener.get() != null) listener.get().onRepeat();
                        }
                    } else {
                        if (listener.get() != null) listener.get().onRepeat();
                    }
                } catch (Exception e) {
                    // Unlike checkElementVisible, a failure here asks for another attempt instead
                    // of staying silent.
                    if (listener.get() != null) listener.get().onRepeat();
                }
            }
        });
    }
}
