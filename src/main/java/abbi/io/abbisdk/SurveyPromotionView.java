/*
 * Builds a survey modal for one step. The step's style selects a transparent or tinted background,
 * using the color from getBgImage() and the alpha from getFontName(), and falling back to the
 * theme overlay color if either fails to parse. A PromotionView that holds the survey content is
 * added as a child.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class SurveyPromotionView extends PromotionView2 {

    public SurveyPromotionView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject promotion, CtaEvent.CtaListener ctaListener) {
        super(context, params);

        PromotionStep step = (PromotionStep) promotion;
        ViewStyle modalStyle = null;

        if (step != null) {
            modalStyle = ComponentStyleFactory.createStyle(step.getStyle());
        }

        if (modalStyle == null || !modalStyle.isEnabled()) {
            setBackgroundColor(Color.TRANSPARENT); //clear view background
        } else {
            int overlayColor = ThemeColors.overlayColor;

            if (modalStyle.getBgImage() != null) {
                try {
                    overlayColor = Color.parseColor(modalStyle.getBgImage()); //parses the color string
                    overlayColor = ViewUtils.applyAlpha(overlayColor, Float.parseFloat(modalStyle.getFontName())); //apply alpha
                } catch (Exception e) {
                    overlayColor = ThemeColors.overlayColor;
                }
            }
            setBackgroundColor(overlayColor);
        }
        // The content is added without setting contentView, and animateIn is never called. So this
        // view plays no entry animation, and dismiss animates only the root before detaching it.
        addView(new PromotionView(context, step, modalStyle, null, ctaListener));
    }
}
