/*
 * A button that forwards taps to a CtaListener, tagged with the CTA string, CTA id and promotion
 * id the caller sets, and that can carry an icon sized and placed from its image style.
 * Accessibility clicks reach the listener too, and a flag keeps one tap from being sent twice when
 * both the click and its accessibility event arrive.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.AppCompatButton;

// A "btn" widget: text (and optional icon) that sends its CTA when tapped.
public class ButtonView extends AppCompatButton implements CtaEvent, Enableable {
    private String cta;
    private long ctaId;
    private long promotionId;
    private CtaEvent.CtaListener ctaListener;
    private ViewStyle.ImageStyle imageStyle;
    /**
     * Set when onClick has already sent the CTA; the next accessibility click event clears it and
     * is not sent again.
     */
    private boolean clickDelivered;

    public ButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    clickDelivered = true;
                    ctaListener.onCtaClicked(ButtonView.this);
                }
            }
        });
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Super runs first so the event is still filled in for accessibility services, whatever
        // this method returns.
        super.dispatchPopulateAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && clickDelivered) {
            clickDelivered = false;
            return false;
        }
        // A click made through accessibility on an API level above N sends the CTA here, and
        // returning true reports the event handled.
        if (ctaListener != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ctaListener.onCtaClicked(this);
            return true;
        }
        return false;
    }

    // the icon loaded by ResourceCache.loadImage(url, ButtonView), placed per the image style
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, so the current icon stays.
        if (bitmap == null)
            return;
        Drawable icon = new BitmapDrawable(getResources(), bitmap);
        // Without a style the icon is 24px square on the left; setStyle must come before this call
        // for the style's size and position to apply.
        int size = ActivityHelper.parseDimension("height", imageStyle != null ? imageStyle.getSize() : "24px", 1);
        icon.setBounds(0, 0, size, size);
        String position = imageStyle != null ? imageStyle.getPosition() : "left";
        // A position other than left, top, right or bottom passes four nulls and so removes any
        // icon.
        setCompoundDrawables("left".equals(position) ? icon : null, "top".equals(position) ? icon : null,
                "right".equals(position) ? icon : null, "bottom".equals(position) ? icon : null);
    }

    public void setStyle(ViewStyle.ImageStyle imageStyle) {
        this.imageStyle = imageStyle;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.setEnabled(isEnabled);
        // A disabled button is drawn at 40 percent opacity.
        this.setAlpha(isEnabled ? 1f : 0.4f);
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

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }
}
