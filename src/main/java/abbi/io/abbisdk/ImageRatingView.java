/*
 * Shows a horizontal row of tappable rating images and tracks which one was picked. The
 * constructor builds one ImageView per rating step and tags it with its number. A click stores
 * that tag as the value, tells the listener and redraws every image as "on" or "off" through
 * setSelectedImage. In mode 2 only steps 2 and 4 are shown, so setValue doubles its input and
 * getValue halves the stored tag to map them back to 1 and 2.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class ImageRatingView extends LinearLayout implements RatingInput, View.OnClickListener {

    /**
     * -1 means nothing is selected yet; getValue passes it through unchanged in either mode.
     */
    private int value = -1;
    private RatingBar.OnRatingBarChangeListener listener;
    private int mode;

    public ImageRatingView(Context context, int mode) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        this.mode = mode;

        int iterateTo = 5;
        int increment = 1;
        int startAt = 1;

        // mode 2 shows only the images for 2 and 4
        if (this.mode == 2) {
            iterateTo = 4;
            increment = 2;
            startAt = 2;
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // The default loop yields 1 to 5; mode 2 yields only 2 and 4.
        for (int i = startAt; i <= iterateTo; i += increment) {
            ImageView imageView = new ImageView(context);
            // The description divides by the step, so mode 2 images read "1" and "2" while their
            // tags stay 2 and 4.
            imageView.setContentDescription(Integer.toString(i / increment));
            String placeholderImageName = String.format(DrawableIds.ratingOffFormat, i);
            ResourceCache.getInstance().loadImage(placeholderImageName, imageView);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            params.setMargins(5, 5, 5, 5);

            // Mode 2 replaces the equal-weight layout with wrap-content images spaced 16dp apart
            // on each side.
            if (this.mode == 2) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(ViewUtils.dpToPx(16), 0, ViewUtils.dpToPx(16), 0);
            }

            imageView.setTag(i);
            imageView.setOnClickListener(this);
            addView(imageView, params);

            placeholderImageName = String.format(DrawableIds.ratingOnFormat, i);
            // Loads the "on" variant with no target view, so it is requested before any selection
            // needs it.
            ResourceCache.getInstance().loadImage(placeholderImageName, (ImageView) null);
        }
    }

    //show the selected image as "on", all other images as "off"
    private void setSelectedImage(int selectedItem) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            int tag = (int) imageView.getTag();
            String placeholderImageName = String.format((tag == selectedItem) ?
                    DrawableIds.ratingOnFormat : DrawableIds.ratingOffFormat, tag);
            ResourceCache.getInstance().loadImage(placeholderImageName, imageView);
        }
    }

    @Override
    public int getValue() {
        if (mode == 2 && this.value != -1) {
            return this.value / 2;
        }

        return value;
    }

    @Override
    public void onClick(View v) {
        try {
            // The listener receives the raw tag, so in mode 2 it gets 2 or 4, not the halved value
            // that getValue returns.
            value = (int) v.getTag();
            if (listener != null) {
                this.listener.onRatingChanged(null, value, false);
            }
            setSelectedImage(value);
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

        if(mode == 2){
            // Example: setValue(2) in mode 2 stores 4, which matches the tag of the second image.
            this.value *= 2;
        }
        setSelectedImage(this.value);
    }
}
