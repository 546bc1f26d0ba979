/*
 * Lays out round numbered buttons for a rating range and tracks the tapped number. The constructor
 * only reads stroke colors from the style. Buttons exist only after setRange builds them, either
 * in one row or, when the range has seven or more numbers, in two nested row layouts. Each
 * button's tag holds its number, and a click stores it as the value. setSelectedNumber then
 * restyles every button in either layout so the chosen one is filled and the rest are outlined.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.core.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class NumberRatingView extends LinearLayout implements RatingInput, View.OnClickListener {

    private int value = -1;
    private RatingBar.OnRatingBarChangeListener listener;

    /**
     * These defaults stay when the style has no stroke or its color strings are empty; a string
     * Color.parseColor rejects throws, and any color not yet parsed keeps its default.
     */
    private int selectedTextColor = Color.WHITE, textColor = Color.BLUE;
    private int strokeWidth = ViewUtils.dpToPx(1);

    public NumberRatingView(Context context, ViewStyle style) {
        super(context);

        try {
            if (style.getStroke() != null) {
                ColorConfig stroke = style.getStroke();
                if (!TextUtils.isEmpty(stroke.getSelectedColor())) {
                    selectedTextColor = Color.parseColor(stroke.getSelectedColor());
                }

                if (!TextUtils.isEmpty(stroke.getColor())) {
                    textColor = Color.parseColor(stroke.getColor());
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    private Drawable createBackground(int color, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(strokeWidth, stroke);

        return shape;
    }

    private void addButtons(int from, int to, int buttonWidth, int margins, LinearLayout container) {
        for (int i = from; i <= to; i++) {
            Button btn = new Button(getContext());
            btn.setText(String.valueOf(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
            lp.setMargins(margins, margins, margins, margins);
            btn.setTag(i);
            btn.setOnClickListener(this);
            btn.setTextColor(textColor);
            // Text shrinks as needed down to 10, with the button's current text size as the upper
            // bound.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btn, 10, (int) btn.getTextSize(), 1, 1);
            // The unselected look: transparent fill with the selected color as the outline.
            ViewUtils.setBackground(btn, createBackground(Color.TRANSPARENT, selectedTextColor));
            container.addView(btn, lp);
        }
    }

    private void updateButton(Button btn, int selectedItem) {
        // The selected button swaps roles, with the selected color for text and the text color for
        // fill and outline; the others get text-colored text, a transparent fill and a
        // selected-color outline.
        btn.setTextColor((Integer) btn.getTag() != selectedItem ? textColor : selectedTextColor);
        ViewUtils.setBackground(btn, createBackground((Integer) btn.getTag() != selectedItem ? Color.TRANSPARENT : textColor,
                (Integer) btn.getTag() != selectedItem ? selectedTextColor : textColor));
    }

    //load selected button, mark unselected buttons as transparent
    private void setSelectedNumber(int selectedItem) {
        // Direct Button children come from the single-row layout; any other child is a row
        // container from the two-row layout.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Button) {
                updateButton((Button) getChildAt(i), selectedItem);
            } else {
                LinearLayout linearLayout = (LinearLayout) getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    updateButton((Button) linearLayout.getChildAt(j), selectedItem);
                }
            }
        }
    }

    /**
     * Must run before setValue or a click has any buttons to style; each call adds a new set of
     * buttons and removes none.
     */
    public void setRange(int from, int to, int width, int height) {
        try {
            int margins = ViewUtils.dpToPx(4);
            // The count is inclusive: from 1 to 5 gives 5.
            int range = to + 1 - from;
            if (range < 7) {
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER);
                // Example: width 500 and range 5 give 100 minus both margins; if that exceeds
                // height, the side becomes height minus both margins, so buttons stay square
                // within the row.
                int buttonWidth = width / range - margins * 2;
                buttonWidth = buttonWidth > height ? height - margins * 2 : buttonWidth;
                addButtons(from, to, buttonWidth, margins, this);
            } else {
                setOrientation(VERTICAL);
                LinearLayout firstRow = new LinearLayout(getContext());
                firstRow.setOrientation(HORIZONTAL);
                firstRow.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(width, height / 2);
                firstRow.setLayoutParams(firstRowParams);

                // This is the ceiling of half the range: from 0 to 10 gives range 11 and step 6,
                // so the first row holds 0 to 5 and the second 6 to 10.
                int step = (range % 2 == 0) ? range / 2 : range / 2 + 1;
                int buttonWidth = (width / step) - margins * 2;

                // Each row gets half the height, so the cap uses height / 2.
                buttonWidth = buttonWidth > height / 2 ? (height / 2) - margins * 2 : buttonWidth;
                addButtons(from, step - 1 + from, buttonWidth, margins, firstRow);

                addView(firstRow);

                LinearLayout secondRow = new LinearLayout(getContext());
                secondRow.setOrientation(HORIZONTAL);
                secondRow.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams secondRowParams = new LinearLayout.LayoutParams(width, height / 2);
                secondRow.setLayoutParams(secondRowParams);

                addButtons(step + from, to, buttonWidth, margins, secondRow);

                addView(secondRow);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        try {
            // Button styles are updated before the listener hears of the change; the listener gets
            // no RatingBar and fromUser false.
            value = (int) v.getTag();
            setSelectedNumber(value);
            if (listener != null) {
                listener.onRatingChanged(null, value, false);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        setSelectedNumber(value);
    }
}
