/*
 * Declares a switch for an active flag, set directly or by two calls.
 */
package abbi.io.abbisdk;

public interface BubbleController {
    void setActive(boolean active);
    void activate();
    void deactivate();
}
