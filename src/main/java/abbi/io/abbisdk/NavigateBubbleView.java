/*
 * Circular bubble that shows one of two images over a white oval ring, chosen by a numeric state.
 * Every setState call applies the ring as the image's background. States 2 and 3 pick an image;
 * any other state logs an error and leaves the previously loaded image in place.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class NavigateBubbleView extends RelativeLayout {

    private ImageView bubbleImage;
    private GradientDrawable ringDrawable;
    private int state;

    /**
     * size is the circle's diameter and horizontalPadding the side margins, both in dp; the layout
     * params expect a LinearLayout parent.
     */
    public NavigateBubbleView(Context context, int size, int horizontalPadding) {
        super(context);

        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayout.leftMargin = ViewUtils.dpToPx(horizontalPadding);
        containerLayout.rightMargin = ViewUtils.dpToPx(horizontalPadding);
        setLayoutParams(containerLayout);

        int imageDimension = ViewUtils.dpToPx(size);

        ringDrawable = new GradientDrawable();
        ringDrawable.setShape(GradientDrawable.OVAL);

        ringDrawable.setSize(imageDimension, imageDimension);

        ringDrawable.setColor(Color.WHITE);

        this.bubbleImage = new ImageView(context);
        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(imageDimension, imageDimension);
        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The 10dp padding, together with cropping and CENTER_INSIDE, keeps the icon inset inside
        // the ring.
        this.bubbleImage.setCropToPadding(true);
        this.bubbleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = ViewUtils.dpToPx(10);
        bubbleImage.setPadding(padding, padding, padding, padding);

        this.bubbleImage.setLayoutParams(imageLayout);
        ViewCompat.setElevation(this.bubbleImage, 12);

        addView(bubbleImage);
    }

    /**
     * Only state 2 counts as secondary; before any setState call the state is 0.
     */
    public boolean isSecondaryState() {
        return this.state == 2;
    }

    public int getState() {
        return this.state;
    }

    /**
     * The state is stored before it is checked, so an unknown value still becomes the current
     * state.
     */
    public void setState(int state) {
        this.state = state;
        String imageName = null;
        switch (state) {
            case 2:
                imageName = DrawableIds.SECONDARY_STATE_TWO;
                break;
            case 3:
                imageName = DrawableIds.SECONDARY_STATE_THREE;
                break;
        }

        ViewUtils.setBackground(bubbleImage, ringDrawable);

        if (imageName != null) {
            ResourceCache.getInstance().loadImage(imageName, bubbleImage);
        } else {
            AbbiLog.error("Failed to load secondary bubble image");
        }
    }
}
