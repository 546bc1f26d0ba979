/*
 * Plays a Tour step by step and reports progress to registered WalkthroughListeners.
 * playWalkThrough2 resets state and chooses where to start. For an ordinary tour it takes the
 * first step matching the current screen, an entry point or a pseudo-match, subject to
 * orientation. For an SWT tour, after a 100 ms delay on the main looper, it takes the last grid
 * node whose condition rule is true, or falls back to the initial step id. playStep shifts current
 * into previous and hands the step to a StepScheduler, whose listener callbacks come back here to
 * notify listeners, advance, jump or close. The index fields hold positions for ordinary tours and
 * step ids for SWT tours.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * <h1>Walkthrough Player</h1>
 * The WalkthroughPlayer allows you to play a walkthrough<br>
 * It accepts a walkthrough, finds the relevant step to start from and advances<br>
 * through its steps.<br>
 * WalkthroughListener has callbacks to inform about various events in a walkthrough
 */
public class WalkthroughPlayer implements StepScheduler.SchedulerListener {
    /**
     * Set only by playWalkThroughFrom; reset leaves it in place, so getPromotionId still reports
     * the last tour after stopping.
     */
    private Tour promotion;
    /**
     * One evaluator per grid node, rebuilt on each SWT start.
     */
    private ArrayList<ConditionEvaluator> conditionTasks;
    private ArrayList<WalkthroughListener> listeners = new ArrayList<WalkthroughListener>();
    /**
     * Becomes true once onStepAdvanced has fired for the starting step; until then advance replays
     * the current step instead of moving on.
     */
    private boolean stepNotified = false;
    /**
     * Blocks advance after the tour runs out of steps; reset does not clear it, only
     * playWalkThroughFrom does.
     */
    private boolean finished = false;
    /**
     * The index or id playback started from; onStepAdvanced fires only while mCurrentIndex still
     * equals it.
     */
    private int targetIndex;
    private int mCurrentIndex;
    private boolean usesSwt = false;


    /**
     * find the relevant wt step index to start the wt from
     *
     * @param wtPromotion wt promotion
     * @return index of relevant step or null if nothing relevant found
     */
    static Integer findStartIndex(Tour wtPromotion, boolean checkVisibility) {
        // SWT tours start at their declared initial step id, which is an id rather than a
        // position.
        try {
            if (wtPromotion.isSWT()) {
                return wtPromotion.getInitialStepId();
            }
            for (int i = 0; i < wtPromotion.getStepCount(); i++) {
                PromotionStep promotionStep = wtPromotion.getStep(i);
                boolean isPseudoMatch = promotionStep != null && promotionStep.getTarget() != null && promotionStep.getTarget().getFlags() != null && promotionStep.getTarget().getFlags().isIgnoreScreen();
                // && binds tighter than ||, so a step qualifies when it is a pseudo-match, on the
                // current screen or an entry point, and is either not orientation specific or has
                // a description whose orientation matches the screen. Example: step 0 is on
                // another screen and step 2 is a non-orientation-specific entry point, so the
                // result is 2.
                if (promotionStep != null && ((checkVisibility && isPseudoMatch)
                        || (promotionStep.getScreenName() != null
                        && EventTracker.getInstance().isOnScreen(promotionStep.getScreenName()))
                        || promotionStep.isEntryPoint())
                        && (!promotionStep.isOrientationSpecific() || promotionStep.getTarget().getDescription() != null
                        && ViewUtils.getScreenOrientation() == promotionStep.getTarget().getDescription().getOrientation()))
                    return i;
            }
        } catch (Exception e) {
            // Any failure is only logged, and the method then returns null as if no step matched.
            AbbiLog.error(e.getMessage());
        }
        return null;
    }

    private PromotionStep previousStep, currentStep;
    private StepScheduler scheduler;

    WalkthroughPlayer(WalkthroughListener listener) {
        listeners.add(listener);
        previousStep = null;
        currentStep = null;
        // The scheduler reports back through this player's SchedulerListener methods.
        scheduler = new StepScheduler(this);
    }

    /**
     * play a step inside the current wt at a certain index
     *
     * @param stepIndex
     */
    private void playStepAtIndex2(int stepIndex) {
        if (promotion == null) {
            AbbiLog.error("playStepAtIndex() called with empty step object at index: " + stepIndex);
            return;
        }
        // In SWT tours stepIndex is treated as a step id, otherwise as a position.
        PromotionStep step = usesSwt ? promotion.getStepById(Integer.valueOf(stepIndex)) : promotion.getStep(stepIndex);
        if (step != null) {
            // The level is set again on every indexed play, overriding any RELEVANT level set at
            // start.
            if (step.getPromotionEventsData().isSkippable())
                step.getPromotionEventsData().setLevel(CampaignTrigger.Level.SKIPPABLE);
            else step.getPromotionEventsData().setLevel(CampaignTrigger.Level.DEFAULT);
            this.mCurrentIndex = stepIndex;
            this.promotion.setCurrentStepIndex(mCurrentIndex);
            playStep(step);
        }
    }

    private int getAdjacentIndex(boolean forward) {
        if (usesSwt) {
            // Backward in SWT returns currentStep's own id; playPrevious swaps the steps first, so
            // this is the id of the step being returned to.
            return forward ? promotion.getCurrentStep().getNextStepId() : currentStep.getStepUuid();
        }
        return forward ? mCurrentIndex + 1 : mCurrentIndex - 1;
    }

    private void startFromRelevantStep(final Tour walkThrough) {
        try {
            if (walkThrough.isSWT()) {
                // SWT start is deferred 100 ms and run on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFromStepId(walkThrough);
                    }
                }, 100);
            } else {
                final Integer startIndex = findStartIndex(walkThrough, true);
                // When no step matches, nothing is played and no listener is told.
                if (startIndex != null) {
                    AbbiLog.info("Walkthrough will start from relevant step index (%s)", startIndex + 1);
                    PromotionStep firstStep = walkThrough.getStep(startIndex);
                    // RELEVANT marks a start that skips earlier steps; index 0 keeps DEFAULT.
                    firstStep.getPromotionEventsData().setLevel(startIndex > 0 ? CampaignTrigger.Level.RELEVANT : CampaignTrigger.Level.DEFAULT);
                    playWalkThroughFrom(walkThrough, startIndex);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to getStartStep " + e.getMessage());
        }
    }

    private void startFromStepId(final Tour walkThrough) {
        try {
            // All node evaluators write into this one map keyed by node id text, so it alone
            // decides the start, independent of which callback runs last.
            final HashMap<String, Boolean> conditionResults = new HashMap<String, Boolean>();
            JSONObject cta = walkThrough.getStepsFilter();

            if (cta != null) {
                PromotionGrid pgrid = new PromotionGrid(walkThrough.getStepsById(), walkThrough.getInitialStepId(), 0, walkThrough.getPromotionEventsData().getTriggerSource());
                final List<Integer> nodeIds = pgrid.getNodeIds();

                conditionTasks = new ArrayList<>();

                for (final Integer nodeId : nodeIds) {

                    // A node without a rule passes a null rule string to its evaluator.
                    String ruleStr = cta.optString(String.valueOf(nodeId), null);

                    final ConditionEvaluator ce = new ConditionEvaluator(ruleStr, String.valueOf(nodeId), new ConditionEvaluator.RuleCallback() {
                        @Override
                        public void onRuleReady(String rule, String filterId) {
                            boolean result;
                            result = Boolean.parseBoolean(ExpressionEvaluator2.evaluate(rule));

                            conditionResults.put(filterId, result);
                            // The start is chosen only after every node has reported a result.
                            if (conditionResults.size() == nodeIds.size()) {

                                // Scans from the last node backwards and plays the first true one;
                                // for nodes [1, 4, 7] with results true, true, false, step 4 is
                                // played.
                                for (int nodeId = nodeIds.size() - 1; nodeId >= 0; --nodeId) {
                                    if (conditionResults.get(String.valueOf(nodeIds.get(nodeId))) != null && conditionResults.get(String.valueOf(nodeIds.get(nodeId)))) {
                                        playWalkThroughFrom(walkThrough, nodeIds.get(nodeId));
                                        return;
                                    }
                                }
                                playWalkThroughFrom(walkThrough, walkThrough.getInitialStepId());
                            }
                        }
                    });

                    conditionTasks.add(ce);
                    ce.load(walkThrough.getPromotionId());
                }
            } else {
                playWalkThroughFrom(walkThrough, walkThrough.getInitialStepId());
            }
        } catch (Exception e) {
            AbbiLog.error("failed to getStartFromStepId " + e.getMessage());
            // Any failure falls back to the initial step, so an SWT tour still starts.
            playWalkThroughFrom(walkThrough, walkThrough.getInitialStepId());
        }
    }

    public interface WalkthroughListener {
        void onStepAdvanced(Tour tour);

        void onStepText(Tour tour, String text);

        void onStepReady(Tour tour, PromotionStep currentStep);

        void onStepTransition(Tour tour, PromotionStep previousStep, PromotionStep currentStep, ElementResult elementResult);

        void onWalkthroughClosed(Tour tour);

        void onStepShown(Tour tour);
    }

    /**
     * restart current step.
     */
    void replayCurrentStep() {
        if (currentStep != null) this.playStep(currentStep);
    }


    public void addListener(WalkthroughListener walkthroughListener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (walkthroughListener != null && !listeners.contains(walkthroughListener)) {
            listeners.add(walkthroughListener);
        }
    }

    protected void playStep(PromotionStep step) {
        if (step == null) {
            AbbiLog.error("PlayStep() called with empty step object");
            return;
        }
        // previousStep always holds the step played before this call, including when the same step
        // is replayed.
        previousStep = currentStep;
        currentStep = step;

        if (currentStep.getStepType() == 3 || currentStep.getStepType() == 4 || currentStep.getStepType() == 5 || currentStep.getStepType() == 7)
            PromotionEventLogger.sendStepImpression(promotion, currentStep, previousStep);

        // The step is scheduled before listeners hear onStepShown.
        scheduler.scheduleStep(step);

        for (WalkthroughListener wl : listeners) {
            wl.onStepShown(promotion);
        }
    }

    /**
     * find the first relevant step in the given walkthrough and play it
     *
     * @param walkThrough
     */
    public void playWalkThrough2(Tour walkThrough) {
        // Cancels any running step first; the tour itself is replaced later by
        // playWalkThroughFrom.
        reset();
        if (walkThrough != null) {
            try {
                startFromRelevantStep(walkThrough);
            } catch (Exception e) {
                AbbiLog.error("failed to start walkthrough " + e.getMessage());
            }
        } else {
            AbbiLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * play a walkthrough from a specific step
     *
     * @param walkThrough wt object to play
     * @param startIndex  zero based index of target step to play
     */
    public void playWalkThroughFrom(Tour walkThrough, Integer startIndex) {
        reset();
        if (walkThrough != null) {
            usesSwt = walkThrough.isSWT();
            finished = false;
            this.promotion = walkThrough;

            // startIndex must not be null, because unboxing it into targetIndex would throw.
            targetIndex = startIndex;
            mCurrentIndex = targetIndex;
            // Because currentStep is set before playStep runs, playStep also records the start
            // step as previousStep.
            currentStep = usesSwt ? walkThrough.getStepById(startIndex) : walkThrough.getStep(startIndex);
            walkThrough.setCurrentStepIndex(targetIndex);
            playStep(currentStep);
        } else {
            AbbiLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * Leaves promotion, finished and usesSwt untouched.
     */
    private void reset() {
        scheduler.cancel();
        currentStep = null;
        previousStep = null;
        targetIndex = 0;
        mCurrentIndex = 0;
        stepNotified = false;
    }

    public void playPrevious() {
        if (previousStep != null) {
            PromotionStep store = currentStep;
            currentStep = previousStep;
            previousStep = store;
            // The steps are swapped first; for ordinary tours this then steps the position back by
            // one.
            mCurrentIndex = getAdjacentIndex(false);
            promotion.setCurrentStepIndex(mCurrentIndex);
            playStep(currentStep);
        }
    }

    @Override
    public void onStepResult(StepResult result) {
        // onStepAdvanced is reported only while still on the starting step; stepNotified is set
        // inside the loop, so it stays false when there are no listeners.
        if (mCurrentIndex == targetIndex) {
            for (WalkthroughListener wl : listeners) {
                wl.onStepAdvanced(promotion);
                stepNotified = true;
            }
        }
        for (WalkthroughListener wl : listeners) {
            // The result must be an ElementResult or null, and onStepSkipped passes null.
            wl.onStepTransition(promotion, previousStep, currentStep, (ElementResult) result);
        }
    }

    @Override
    public void onStepFinished(boolean repeating) {
        for (WalkthroughListener wl : listeners) {
            wl.onStepReady(promotion, currentStep);
        }
        // A non-repeating finish closes the walkthrough for all listeners and cancels the
        // scheduler.
        if (!repeating) {
            for (WalkthroughListener wl : listeners) {
                wl.onWalkthroughClosed(promotion);
            }
            reset();
        }
    }

    @Override
    public void onStepAction(StepResult result) {
        if (mCurrentIndex == targetIndex) {
            for (WalkthroughListener wl : listeners) {
                wl.onStepAdvanced(promotion);
                stepNotified = true;
            }
        }
        PromotionEventLogger.sendStepClick(promotion, currentStep, previousStep, 0);
        // The result must be a StepOutcome; its next step's uuid goes to playStepAtIndex2, which
        // reads it as a step id in SWT tours and as a position otherwise.
        playStepAtIndex2(((StepOutcome) result).getNextStep().getStepUuid());
    }

    @Override
    public void onStepSkipped() {
        onStepResult(null);
    }

    @Override
    public void onStepComplete() {
        finishCurrentStep();
    }

    @Override
    public void onStepMessage() {
        String text = currentStep.getMessage();
        for (WalkthroughListener wl : listeners) {
            wl.onStepText(promotion, text);
        }
    }

    @Override
    public PromotionStep peekNextStep() {
        PromotionStep step = null;
        if (!usesSwt) {
            // For ordinary tours, the step at the next position when one exists; on the last of 5
            // steps, position 5 is out of range and null is returned.
            int nextIndex = promotion.getCurrentStepIndex() + 1;
            if (nextIndex < promotion.getStepCount()) {
                step = promotion.getStep(nextIndex);
            }
        } else {
            // In SWT tours a missing or non-positive next id means there is no next step.
            int nextId = promotion.getCurrentStep().getNextStepId() != null ? promotion.getCurrentStep().getNextStepId() : -1;
            if (nextId > 0) {
                step = promotion.getStepById(Integer.valueOf(nextId));
            }
        }
        return step;
    }

    private void finishCurrentStep() {
        if (mCurrentIndex == targetIndex) {
            for (WalkthroughListener wl : listeners) {
                wl.onStepAdvanced(promotion);
                stepNotified = true;
            }
        }
        PromotionEventLogger.sendStepClick(promotion, currentStep, previousStep, 0);
        advance();
    }

    public void advance() {
        if (!finished) {
            // Until the starting step has been announced, finishing it replays it rather than
            // moving on.
            if (!stepNotified && currentStep != null) {
                // Step was not notified yet
                playStep(currentStep);
            } else if (!usesSwt && mCurrentIndex < promotion.getStepCount() - 1) {
                mCurrentIndex++;
                playStepAtIndex2(mCurrentIndex);
            } else if (usesSwt && promotion.getCurrentStep().getNextStepId() != null && promotion.getCurrentStep().getNextStepId() > 0) {
                mCurrentIndex = getAdjacentIndex(true);
                playStepAtIndex2(mCurrentIndex);
            } else {
                // A null text tells listeners the walkthrough has ended; finished then blocks
                // further advances.
                for (WalkthroughListener wl : listeners) {
                    wl.onStepText(promotion, null);
                }
                finished = true;
                reset();
            }
        }
    }

    public void stop() {
        reset();
    }

    public PromotionStep getCurrentStep() {
        return currentStep;
    }

    public PromotionStep getPreviousStep() {
        return previousStep;
    }

    public long getPromotionId() {
        // -1 means no tour has been played yet.
        return promotion == null ? -1 : promotion.getPromotionId();
    }
}
