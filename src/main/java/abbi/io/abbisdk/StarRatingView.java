/*
 * Shows a row of outlined stars, whose number is set by addStars, and fills every star up to the
 * tapped one. Each star's tag holds its rank, counting from 1. A click stores that rank as the
 * value and informs the listener with fromUser true, while setValue applies a value without
 * notifying anyone.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class StarRatingView extends LinearLayout implements RatingInput, View.OnClickListener {

    private int value = -1;
    /**
     * Stays 0, which is Color.TRANSPARENT, when the style gives no stroke color.
     */
    private int color;
    private RatingBar.OnRatingBarChangeListener listener;

    public StarRatingView(Context context, ViewStyle style) {
        super(context);

        setOrientation(HORIZONTAL);

        try {
            if (style.getStroke() != null) {
                ColorConfig stroke = style.getStroke();
                if (!TextUtils.isEmpty(stroke.getColor())) {
                    color = Color.parseColor(stroke.getColor());
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    //fill the selected star and the ones before it, outline the following stars
    private void updateStars() {
        // -1 means no rating, so the stars keep whatever fill they already had.
        if (value == -1) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            StarView starView = (StarView) getChildAt(i);
            starView.setIsFilled(((int) starView.getTag() <= value) ? true : false);
        }
    }

    public void addStars(int maxRating, int width, int height) {

        int margins = ViewUtils.dpToPx(4);

        setGravity(Gravity.CENTER);

        // Example: width 500 and maxRating 5 give 100 minus both margins; a side larger than
        // height is cut to height minus both margins, so stars stay square.
        int imageSide = (width / maxRating) - margins * 2;
        imageSide = (imageSide > height) ? height - margins * 2 : imageSide;

        for (int i = 1; i <= maxRating; i++) {
            StarView starView = new StarView(getContext(), color);
            starView.setContentDescription(Integer.toString(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSide, imageSide);
            lp.setMargins(margins, margins, margins, margins);
            starView.setTag(i);
            starView.setOnClickListener(this);

            addView(starView, lp);
        }
    }


    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        this.value = (int) v.getTag();
        updateStars();
        // The listener must be set before the first click, because it is called without a null
        // check.
        this.listener.onRatingChanged(null, value, true);
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        updateStars();
    }
}
