/*
 * Callback that PromotionView2 subclasses use to report a close; PromotionPresenter implements it.
 */
package abbi.io.abbisdk;

public interface PromotionViewListener {

    void onClosed();
}
