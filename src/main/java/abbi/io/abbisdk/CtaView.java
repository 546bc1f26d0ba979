/*
 * An image view that sends its CTA string, CTA id and promotion id to a CtaListener when tapped,
 * and rounds or borders the bitmap it shows when its style asks for it. Accessibility clicks reach
 * the listener only after setAppAccessibilityEnabled(true). A flag keeps one tap from being sent
 * both by onClick and by the accessibility event that follows it.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.AppCompatImageView;

// An image that sends its CTA when tapped (image widgets, the "X" close button).
@SuppressLint("ViewConstructor")
public class CtaView extends AppCompatImageView implements CtaEvent {
    /**
     * Fixed at construction and may be null, in which case bitmaps are shown as given.
     */
    private final ViewStyle style;
    private String cta;
    private long ctaId;
    private long promotionId;
    private CtaEvent.CtaListener ctaListener;
    private boolean accessibilityEnabled;
    /**
     * Set by onClick; the next accessibility click event clears it and is not sent again.
     */
    private boolean clickDelivered;

    public CtaView(Context context, ViewStyle style) {
        super(context);
        this.style = style;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    clickDelivered = true;
                    ctaListener.onCtaClicked(CtaView.this);
                }
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // rounded corners and border come from the widget style
        if (bm != null && style != null && (style.getHeightPx() > 0 || style.getWidthPx() > 0)) {
            try {
                bm = ViewFactory.createRoundedBitmap(bm, style);
            } catch (Exception e) {
                // If rounding fails, the original bitmap is shown.
                AbbiLog.error("failed to round image " + e.getMessage());
            }
        }
        super.setImageBitmap(bm);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.dispatchPopulateAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && clickDelivered) {
            clickDelivered = false;
            return false;
        }
        // Accessibility clicks are sent only once setAppAccessibilityEnabled(true) has been called
        // and only on API levels above N; returning true reports the event handled.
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

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setAppAccessibilityEnabled(boolean enabled) {
        this.accessibilityEnabled = enabled;
    }

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }
}
