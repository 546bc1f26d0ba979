/*
 * Builds a small tooltip: a RelativeLayout holding a 12 px high accent strip and a centered
 * TextView on a rounded background, both in the error color until setHighlighted switches them.
 * setText changes only the label's text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TooltipView extends RelativeLayout {

    private View accentLine;
    private TextView label;
    private GradientDrawable background;

    public TooltipView(Context context) {
        super(context);
        RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        accentLine = new View(context);
        accentLine.setBackgroundColor(Color.parseColor(ThemeColors.errorColor));
        accentLine.setLayoutParams(lineLayoutParams);
        background = new GradientDrawable();
        // Kept in a field so that setHighlighted can later recolor the label's background.
        background.setCornerRadius(8.0f);
        background.setColor(Color.parseColor(ThemeColors.errorColor));
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        label = new TextView(context);
        label.setLayoutParams(labelLayoutParams);
        ViewUtils.setBackground(label, background);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // The 12 is in scaled pixels, the TextView default unit; the 25 px side padding keeps the
        // text clear of the rounded corners.
        label.setTextSize(12f);
        label.setPadding(25, 0, 25, 0);

        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);

        // The views are added in this order, so the label draws above the strip.
        addView(accentLine);
        addView(label);
    }

    /**
     * Passing false restores the error color and passing true turns both the strip and the
     * background gray.
     */
    public void setHighlighted(boolean isEmpty) {
        if (!isEmpty) {
            accentLine.setBackgroundColor(Color.parseColor(ThemeColors.errorColor));
            background.setColor(Color.parseColor(ThemeColors.errorColor));
        } else {
            accentLine.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }

    public void setText(String text) {
        label.setText(text);
    }
}
