/*
 * Builds a view for a tour's current step; the factory may attach it in the window beneath the top
 * one. It walks the step's components and looks up each one's widget group in the step canvas. A
 * promotion component adds the content layout unless the step is a tooltip, and a mask component
 * sets the overlay color. removeFromParent reports whether any mask was seen, and the factory uses
 * that to decide whether to keep this view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class OverlayPromotionView extends PromotionView2 {

    /**
     * Set when any mask component is found; the background is painted only when it is true.
     */
    private boolean masked;

    public OverlayPromotionView(Context context, WMPromotionObject promotion, RelativeLayout.LayoutParams params) {
        super(context, params);

        Tour tour = (Tour) promotion;
        PromotionStep step = tour.getCurrentStep();

        ViewStyle contentStyle = ComponentStyleFactory.createStyle(step.getStyle());

        // A non-empty font style is stored in the url field as "top" or "bottom", with any value
        // other than "top" becoming "bottom". With no font style, an empty url defaults to
        // "bottom".
        if (!TextUtils.isEmpty(contentStyle.getFontStyle())) {
            contentStyle.setUrl(contentStyle.getFontStyle().equalsIgnoreCase("top") ? "top" : "bottom");
        } else if (TextUtils.isEmpty(contentStyle.getUrl())) {
            contentStyle.setUrl("bottom");
        }

        int overlayColor = ThemeColors.overlayColor;

        // If several mask components exist, the last one's color wins.
        for (Component component : step.getComponents()) {
            int id = component.getCanvasId();
            WidgetGroup widgetGroup = (WidgetGroup) step.getCanvas().get(id);
            ViewStyle style = ComponentStyleFactory.createStyle(widgetGroup.getStyle());

            switch (component.getType()) {
                case COMPONENT_TYPE_PROMOTION:
                    if (!step.isTooltip()) {
                        // Tooltip steps get no content layout here; the view listener passed is
                        // null.
                        contentView = new AccessibilityFocusLayout(context, step, contentStyle, false, layoutParams, null);
                        addView(contentView);
                    }
                    break;
                case COMPONENT_TYPE_MASK:
                    masked = true;

                    if (style != null && style.getBgImage() != null) {
                        try {
                            overlayColor = Color.parseColor(style.getBgImage());
                            overlayColor = ViewUtils.applyAlpha(overlayColor, Float.parseFloat(style.getFontName()));
                        } catch (Exception e) {
                            // A bad color or alpha from getBgImage() or getFontName() reverts to
                            // the theme overlay color.
                            overlayColor = ThemeColors.overlayColor;
                        }
                    } else {
                        overlayColor = ThemeColors.overlayColor;
                    }
                    break;
            }
        }

        if (masked) {
            setBackgroundColor(overlayColor);
        }

        // Uses the step's animation, falling back to the tour's animation when the step has none.
        if (animationConfig == null) {
            animationConfig = step.getAnimation();
            if (animationConfig == null) {
                animationConfig = tour.getAnimation();
            }
        }
        animateIn(animationConfig);
    }

    /**
     * Returns whether a mask component was found; nothing is detached.
     */
    public boolean removeFromParent() {
        return masked;
    }
}
