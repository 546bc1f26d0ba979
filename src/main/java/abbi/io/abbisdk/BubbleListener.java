/*
 * Declares three callbacks for a bubble being shown, hidden or updated.
 */
package abbi.io.abbisdk;

public interface BubbleListener {
    void onBubbleShown();
    void onBubbleHidden();
    void onBubbleUpdated();
}
