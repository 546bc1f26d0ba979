/*
 * A RelativeLayout that serves as a clickable call to action for a promotion, holding the CTA
 * text, CTA id and promotion id and reporting taps to a CtaListener. Ordinary clicks reach the
 * listener through the click listener set in the constructor. On API levels above N, with app
 * accessibility enabled, accessibility click events also notify it. A flag stops a click the click
 * listener already delivered from being reported a second time.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

public class PromotionLayout extends RelativeLayout implements CtaEvent, Enableable {
    private String cta;
    private long promotionId;
    private long ctaId;
    private CtaEvent.CtaListener ctaListener;
    private boolean accessibilityEnabled;
    /**
     * Set when the click listener has just notified ctaListener, so the accessibility click event
     * that follows is skipped once instead of firing onCtaClicked again.
     */
    private boolean clickDelivered;

    public PromotionLayout(Context context) {
        super(context);
        setupClickListener();
    }

    private void setupClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    clickDelivered = true;
                    ctaListener.onCtaClicked(PromotionLayout.this);
                }
            }
        });
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.dispatchPopulateAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && clickDelivered) {
            clickDelivered = false;
            return false;
        }
        if (accessibilityEnabled && ctaListener != null &&
                event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ctaListener.onCtaClicked(this);
            return true;
        }
        return false;
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setAppAccessibilityEnabled(boolean enabled) {
        this.accessibilityEnabled = enabled;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long id) {
        this.ctaId = id;
    }

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.setEnabled(isEnabled);
        // A disabled layout is dimmed to 40% opacity, and enabling it restores full opacity.
        this.setAlpha(isEnabled ? 1f : 0.4f);
    }


    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}
