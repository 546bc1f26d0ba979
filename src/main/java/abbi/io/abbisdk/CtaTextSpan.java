/*
 * Wraps the whole of a SpannableString in one clickable span that hands this object to its
 * CtaListener on tap, so the listener can read the CTA text and id stored through the setters. The
 * listener is looked up at tap time, so it may be set after construction.
 */
package abbi.io.abbisdk;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class CtaTextSpan implements CtaEvent {
    private String cta;
    private CtaEvent.CtaListener ctaListener;
    private long promotionId;
    private long ctaId;

    public CtaTextSpan(SpannableString spannable) {
        makeClickable(spannable);
    }

    private void makeClickable(SpannableString spannable) {
        spannable.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // With no listener set, a tap does nothing.
                        if (ctaListener != null) {
                            ctaListener.onCtaClicked(CtaTextSpan.this);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint p) {
                        super.updateDrawState(p);
                        // The span keeps the default link colour but turns off the underline.
                        p.setUnderlineText(false);
                    }
                }, 0, spannable.length(), 33 //Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    // region Getters & Setters
    public void setCtaId(long id) {
        this.ctaId = id;
    }

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }
    // endregion
}
