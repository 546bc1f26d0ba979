/*
 * Declares how one state is pushed onto five separate bubble views, with one apply method per view
 * type.
 */
package abbi.io.abbisdk;

public interface BubbleState {
    void applyLayout(BubbleLayout layout);
    void applyBadge(HighlightOverlay badge);
    void applyWalkthrough(ProgressTracker walkthrough);
    void applyText(TooltipView text);
    void applyPreciseCapture(StepEditPanel preciseCapture);
}
