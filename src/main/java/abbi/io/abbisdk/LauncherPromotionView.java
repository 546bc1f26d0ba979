/*
 * Builds the view for an interactive launcher message. It sets a transparent or tinted background
 * from the message style, adds the content layout with an optional shadow, and plays the entry
 * animation. It then positions the content using the message's width and height values as screen
 * coordinates. No touch listener or close button is added here.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class LauncherPromotionView extends PromotionView2 {

    public LauncherPromotionView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject promotion, CtaEvent.CtaListener ctaListener) {
        super(context, params);

        InteractiveMessage message = (InteractiveMessage) promotion;
        ViewStyle modalStyle = null;

        if (message != null)  {
            modalStyle = ComponentStyleFactory.createStyle(message.getStyle());
        }

        if (modalStyle == null || !modalStyle.isEnabled()) {
            setBackgroundColor(Color.TRANSPARENT); //clear view background
        } else {
            int overlayColor = ThemeColors.overlayColor;

            if (modalStyle.getBgImage() != null) {
                try {
                    // The color string comes from getBgImage() and the alpha from getFontName().
                    overlayColor = Color.parseColor(modalStyle.getBgImage()); //parses the color string
                    overlayColor = ViewUtils.applyAlpha(overlayColor, Float.parseFloat(modalStyle.getFontName())); //apply alpha
                } catch (Exception e) {
                    // Any parse failure falls back silently to the theme overlay color, without
                    // logging.
                    overlayColor = ThemeColors.overlayColor;
                }
            }
            setBackgroundColor(overlayColor);
        }
        // getLayoutParams() returns the params passed to the super constructor, which set them on
        // this view.
        contentView = new AccessibilityFocusLayout(context, message, modalStyle, false, getLayoutParams(), ctaListener); //generate content view

        // If modalStyle is null, the call throws here; the catch logs it, and the content is still
        // added below.
        try {
            if (modalStyle.getBackgroundShadow() != null) {
                shadowLayout = new FrameLayout(context);
                ViewFactory.applyShadow(shadowLayout, layoutParams, modalStyle);
                addView(shadowLayout);
            }
        } catch (Exception e) {
            AbbiLog.error("failed to add shadow " + e.getMessage());
        }

        addView(contentView);

        animateIn(message.getAnimation());

        try {
            // Placement runs only when both values are set. getWidth() and getHeight() are
            // converted into x and y positions, not sizes.
            if (message.getWidth() != null && message.getHeight() != null) {
                int left;
                int top;

                try {
                    left = ActivityHelper.toPercentOfScreen(message.getWidth(), "x");
                    top = ActivityHelper.toPercentOfScreen(message.getHeight(), "y");
                    // The width is parsed from the style's width, with this view's layout width
                    // passed in as well.
                    int width = ActivityHelper.parseDimension("width", modalStyle.getWidth(), getLayoutParams().width);
                    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(contentView.getLayoutParams());

                    // "horizontal" fixes the top margin and pins the content to the right edge
                    // when left is positive, otherwise to the left edge.
                    if (message.findTextWidget() != null && message.findTextWidget().equals("horizontal")) {
                        contentParams.topMargin = top;
                        if (left > 0) {
                            contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else {
                            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }
                    } else if (message.findTextWidget() != null && message.findTextWidget().equals("vertical")) {
                        // "vertical" uses left and right margins to hold a column of the given
                        // width. On a 1080 px screen with left 100 and width 600, the right margin
                        // is 1080 − 100 − 600 = 380. A positive top aligns the content to the
                        // bottom.
                        contentParams.leftMargin = left;
                        contentParams.rightMargin = ViewUtils.getScreenSize().x - left - width;
                        if (top > 0) {
                            contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                    } else {
                        // Any other value sets the top and left margins directly, with the same
                        // right-margin arithmetic.
                        contentParams.topMargin = top;
                        contentParams.leftMargin = left;
                        contentParams.rightMargin = ViewUtils.getScreenSize().x - left - width;
                    }
                    contentView.setLayoutParams(contentParams);
                } catch (Exception e) {
                    // On failure the content keeps the params it was created with.
                    AbbiLog.error("failed to set view params " + e.getMessage());
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }
}
