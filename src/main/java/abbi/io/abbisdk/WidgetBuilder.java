/*
 * Builds the Android view for one form input element of a promotion, choosing text, radio,
 * checkbox or rating by the element's input type. Style data from ComponentStyleFactory drives
 * background, hint color, button tints and rating size. ViewFactory builds each radio or checkbox
 * option. Every created view is then bound back to its InputWidget model, given any preset value
 * and registered with the CTA listener when that listener also tracks form changes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class WidgetBuilder {

    /**
     * The element must be an InputWidget, since it is cast before the try block. The result is
     * null for an unknown type, or when a failure occurs before the switch assigns output.
     */
    @SuppressLint("RestrictedApi")
    public static View createWidget(Context context, WMPromotionObject promotion, ContentElement promotionElement, RelativeLayout.LayoutParams params, CtaEvent.CtaListener ctaListener) {
        View output = null;
        InputWidget inputWidget = (InputWidget) promotionElement;
        try {
            ViewStyle style = ComponentStyleFactory.createStyle(inputWidget.getStyle());
            // A null input type is mapped to "", which falls to the default case and yields no
            // view.
            switch (inputWidget.getInputType() != null ? inputWidget.getInputType() : "") {
                case "text":
                    TextFormWidget textInput = new TextFormWidget(context);
                    ViewFactory.applyBackground(textInput, params, style);
                    ViewFactory.setupTextView(context, textInput, inputWidget, style, promotion, params, false, ctaListener);
                    textInput.setEnabled(true);
                    textInput.setFocusableInTouchMode(true);
                    textInput.setCtaId(inputWidget.getCtaId());
                    if (!TextUtils.isEmpty(inputWidget.getPlaceholder())) {
                        textInput.setHint(inputWidget.getPlaceholder());
                    }
                    if (!TextUtils.isEmpty(style.getAction())) {
                        // The style's action value is parsed as a color string; an unparsable
                        // value throws and is caught below.
                        textInput.setHintTextColor(Color.parseColor(style.getAction()));
                    }
                    textInput.setMandatory(inputWidget.isMandatory());
                    output = textInput;
                    break;
                case "radio":
                    RadioFormWidget radioInput = new RadioFormWidget(context);
                    radioInput.setOrientation(RadioGroup.VERTICAL);
                    ViewFactory.applyBackground(radioInput, params, style);
                    for (ContentElement option : inputWidget.getWidgets()) {
                        // Each option view is built with the group's own layout params, set by
                        // applyBackground, and cast to the button type the options are expected to
                        // produce.
                        AppCompatRadioButton radioButton = (AppCompatRadioButton) ViewFactory.createView(context, promotion, option, (RelativeLayout.LayoutParams) radioInput.getLayoutParams(), false, ctaListener);
                        RelativeLayout.LayoutParams widget_params = (RelativeLayout.LayoutParams) radioButton.getLayoutParams();
                        // Margins are zeroed so the stacked options sit flush inside the group.
                        widget_params.setMargins(0, 0, 0, 0);
                        radioButton.setLayoutParams(widget_params);
                        radioButton.setEnabled(true);
                        if (promotion.getDirection().equals("rtl")) {
                            ViewCompat.setLayoutDirection(radioButton, ViewCompat.LAYOUT_DIRECTION_RTL);
                        }
                        // Set color for radio buttons according to StyleSheet
                        ColorConfig color = style.getStroke();
                        if (color != null) {
                            int colors[] = new int[2];
                            // ColorStateList picks the first state set that matches. Index 0 (not
                            // checked) covers the unchecked look and index 1 (checked) the checked
                            // look. Without stroke colors the tint falls back to blue when checked
                            // and white when unchecked; with no stroke config at all the button
                            // keeps its default tint.
                            int states[][] = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
                            colors[1] = !TextUtils.isEmpty(color.getCheckedColor()) ? Color.parseColor(color.getCheckedColor()) : Color.BLUE;
                            colors[0] = !TextUtils.isEmpty(color.getUncheckedColor()) ? Color.parseColor(color.getUncheckedColor()) : Color.WHITE;
                            radioButton.setSupportButtonTintList(new ColorStateList(states, colors));
                        }
                        radioInput.addView(radioButton);
                    }
                    radioInput.setMandatory(inputWidget.isMandatory());
                    radioInput.setCtaId(inputWidget.getCtaId());
                    output = radioInput;
                    break;
                case "checkbox":
                    CheckboxFormWidget checkboxInput = new CheckboxFormWidget(context);
                    checkboxInput.setOrientation(LinearLayout.VERTICAL);
                    ViewFactory.applyBackground(checkboxInput, params, style);
                    for (ContentElement option : inputWidget.getWidgets()) {
                        // Same per-option setup as the radio case, but each box is added through
                        // addCheckBox instead of addView.
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) ViewFactory.createView(context, promotion, option, (RelativeLayout.LayoutParams) checkboxInput.getLayoutParams(), false, ctaListener);
                        RelativeLayout.LayoutParams widget_params = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
                        widget_params.setMargins(0, 0, 0, 0);
                        checkBox.setLayoutParams(widget_params);
                        checkBox.setEnabled(true);
                        if (promotion.getDirection().equals("rtl")) {
                            ViewCompat.setLayoutDirection(checkBox, ViewCompat.LAYOUT_DIRECTION_RTL);
                        }
                        // Set color for checkbox according to StyleSheet
                        ColorConfig color = style.getStroke();
                        if (color != null) {
                            int colors[] = new int[2];
                            int states[][] = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
                            colors[1] = !TextUtils.isEmpty(color.getCheckedColor()) ? Color.parseColor(color.getCheckedColor()) : Color.BLUE;
                            colors[0] = !TextUtils.isEmpty(color.getUncheckedColor()) ? Color.parseColor(color.getUncheckedColor()) : Color.WHITE;
                            checkBox.setSupportButtonTintList(new ColorStateList(states, colors));
                        }
                        checkboxInput.addCheckBox(checkBox);
                    }
                    checkboxInput.setMandatory(inputWidget.isMandatory());
                    checkboxInput.setCtaId(inputWidget.getCtaId());
                    output = checkboxInput;
                    break;
                case "rate":
                    RatingFormWidget ratingInput = new RatingFormWidget(context);
                    ViewFactory.applyBackground(ratingInput, params, style);
                    // Width and height come from the style, with the params that applyBackground
                    // just set as the fallback. applyBackground must therefore run first.
                    int width = ActivityHelper.parseDimension("width", style.getWidth(), ratingInput.getLayoutParams().width);
                    int height = ActivityHelper.parseDimension("height", style.getHeight(), ratingInput.getLayoutParams().height);
                    String ratingType = inputWidget.getRatingType();
                    int min = inputWidget.getMinOptions();
                    int max = inputWidget.getMaxOptions();
                    // The rating type and the min and max option counts pass straight to the
                    // widget, which builds its own contents at the given size.
                    ratingInput.createRatingWidget(ratingType, min, max, width, height, style);
                    ratingInput.setMandatory(inputWidget.isMandatory());
                    ratingInput.setCtaId(inputWidget.getCtaId());
                    output = ratingInput;
                    break;
                default:
                    break;
            }

            // Attach the model to the created input and register it with the form listener
            if (output != null) {
                // Every view made above is a FormWidget, so the model is attached and a preset
                // value restored only after the type-specific setup.
                FormWidget inputView = (FormWidget) output;
                inputView.setWidget(inputWidget);
                if (inputWidget.getValue() != null) {
                    inputView.setValue(inputWidget.getValue());
                }
                // Only listeners that also implement FormChangeListener learn about the new input
                // view.
                if (ctaListener instanceof FormChangeListener) {
                    ((FormChangeListener)ctaListener).addFormView(inputView);
                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so one bad element does not stop the caller.
            AbbiLog.error(e.getMessage());
        }
        return output;
    }
}
