/*
 * Declares four callbacks for initializing, showing, hiding and releasing a host.
 */
package abbi.io.abbisdk;

public interface BubbleHost {
    void onInit();
    void onShow2();
    void onHide();
    void onRelease();
}
