/*
 * A CTA event carries a text and an id. CtaListener receives clicks, actions tagged with the
 * campaign id, and slide changes in which the previous position may be null.
 */
package abbi.io.abbisdk;

public interface CtaEvent {
    String getCta();

    long getCtaId();

    interface CtaListener {
        void onCtaClicked(CtaEvent event);

        void onCtaAction(long ctaId, String cta, long promotionId);

        void onSlideShown(int position, Integer previousPosition, int viewCount);

        void onSlideLeft(int position, Integer previousPosition, int viewCount);
    }
}
