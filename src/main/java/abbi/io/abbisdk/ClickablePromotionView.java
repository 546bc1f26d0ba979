/*
 * Builds a full-screen view for one promotion step. The step's style decides three things: whether
 * the background is a tinted overlay that takes touches, whether a close button and a shadow are
 * added, and how the content animates in. For a modal step whose element is skippable, it also
 * registers a screen listener with ScreenListenerManager. A screen change, or onResume, then ends
 * the step through handleDismiss, and dismiss unregisters the listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class ClickablePromotionView extends PromotionView2 {

    /**
     * The promotion cast to a step; handleDismiss reads it again after construction.
     */
    protected PromotionStep step;
    protected CtaEvent.CtaListener ctaListener;
    protected ViewStyle style;
    /**
     * Set only for skippable modal steps. When non-null it has been added to ScreenListenerManager
     * and has to be removed in dismiss.
     */
    private WMJsBridgeInterface.ScreenListener screenListener;

    public ClickablePromotionView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject promotion, CtaEvent.CtaListener ctaListener) {
        this(context, params, promotion, ctaListener, true);
    }

    /**
     * When buildContentview is false, the content layout, close button, shadow and entry animation
     * are all skipped, leaving only the background and touch handling.
     */
    public ClickablePromotionView(Context context, RelativeLayout.LayoutParams params, final WMPromotionObject promotion, CtaEvent.CtaListener ctaListener, boolean buildContentview) {
        super(context, params);

        this.step = (PromotionStep) promotion;
        this.ctaListener = ctaListener;
        this.style = null;

        if (step != null) {
            style = ComponentStyleFactory.createStyle(step.getStyle());
        }

        // A missing or disabled style gives a transparent background, and no touch listener is
        // installed.
        if (style == null || !style.isEnabled()) {
            setBackgroundColor(Color.TRANSPARENT); //clear view background
        } else {
            int overlayColor = ThemeColors.overlayColor;

            if (this.style.getBgImage() != null) {
                // If the color from getBgImage() or the alpha from getFontName() fails to parse,
                // the error is logged and the theme overlay color is kept.
                try {
                    //parses the color string and applies the alpha
                    overlayColor = ViewUtils.applyAlpha(Color.parseColor(style.getBgImage()), Float.parseFloat(style.getFontName()));
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }

            setBackgroundColor(overlayColor);

            final String url = TextUtils.isEmpty(step.getBackcoverCta()) ? "abbi://none" : step.getBackcoverCta();

            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Only ACTION_DOWN fires the CTA, so one tap sends it once, with step id -1
                    // and the promotion's id.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (!url.equals("abbi://none") && ClickablePromotionView.this.ctaListener != null) {
                            ClickablePromotionView.this.ctaListener.onCtaAction(-1, url, promotion.getPromotionId());
                        }
                    }
                    // Returning true for every event consumes all touches on the overlay, whether
                    // or not a CTA was sent.
                    return true;
                }
            });
        }

        if (buildContentview) {
            contentView = new AccessibilityFocusLayout(context, step, style, step.isTooltip(), params, ctaListener);

            // A close button is added only when the style reports itself visible.
            if (style != null && style.isVisible()) {
                final CtaView closeButton = ViewFactory.createCloseButton(promotion.getPromotionId(), ctaListener);
                contentView.addView(closeButton);
            }

            // A shadow failure is logged and does not stop the content view from being added.
            try {
                if (style != null && style.getBackgroundShadow() != null) {
                    shadowLayout = new FrameLayout(context);
                    ViewFactory.applyShadow(shadowLayout, layoutParams, style);
                    addView(shadowLayout);
                }
            } catch (Exception e) {
                AbbiLog.error("failed to add shadow " + e.getMessage());
            }

            // Added after the shadow layout, so the content sits above it in child order.
            addView(contentView);

            animateIn(step.getAnimation());
        }

        // Only skippable modal steps listen for screen changes; the other callbacks do nothing.
        if (step.isModalStep() && step.getElement() != null && step.getElement().isSkippable()) {
            screenListener = new WMJsBridgeInterface.ScreenListener() {
                @Override
                public void onScreenChanged(String url) {
                    handleDismiss();
                }

                @Override
                public void onBridgeUnloaded2() {

                }

                @Override
                public void onScreenElementClicked2(String selector) {

                }

                @Override
                public void onVisibilitiesChanged(HashMap<String, WMJsBridgeInterface.Visibility> visibilities) {

                }
            };
            ScreenListenerManager.getInstance().addScreenListener(screenListener);
        }
    }

    private void handleDismiss() {

        if (step != null && step.isModalStep()) {
            if (step.getElement() != null && step.getElement().isSkippable()) {
                StepElement element = step.getElement();

                if (ctaListener != null) {
                    step.getPromotionEventsData().setTracked(true);
                    ctaListener.onCtaAction(element.getCtaId(), "abbi://wt/step", step.getPromotionId());
                }
            } else if (listener != null) {
                listener.onClosed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming the host ends a modal step the same way a screen change does.
        handleDismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Removing the listener stops ScreenListenerManager from calling handleDismiss on a view
        // that is already going away.
        if (screenListener != null) {
            ScreenListenerManager.getInstance().removeScreenListener(screenListener);
        }
    }
}
