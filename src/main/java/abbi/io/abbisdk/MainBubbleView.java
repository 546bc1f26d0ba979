/*
 * Builds a square bubble that stacks a main image, nine state images and an indeterminate spinner
 * in one RelativeLayout, and once built shows at most one of them at a time. The constructor sizes
 * the bubble, creates each child through the init methods, adds them in a fixed drawing order and
 * ends on state 0. setMainBubbleState stores an integer, hides every child and makes visible the
 * single child mapped to that number, so callers switch the bubble's look by number alone.
 * getState returns the last number set, whether or not it matched a child.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MainBubbleView extends RelativeLayout {

    /**
     * Kept so the init methods and the spinner can be created after the superclass constructor has
     * run.
     */
    private Context context;
    private ImageView mainImage;
    /**
     * Image-sized square params centered in the bubble; the same object is handed to most of the
     * createImageView calls below.
     */
    private final RelativeLayout.LayoutParams layoutParams;
    private ImageView stateTwoImage;
    private ImageView stateThreeImage;
    private ImageView stateFourImage;
    private ImageView stateFiveImage;
    private ImageView stateSixImage;
    private ImageView stateSevenImage;
    private ImageView stateEightImage;
    private ImageView stateNineImage;
    private ImageView stateTenImage;
    private ProgressBar loaderView;
    /**
     * Last value passed to setMainBubbleState; any int is stored, including ones no case handles.
     */
    private int state;

    public MainBubbleView(Context context, int layoutSize, int imageSize, int horizontalPadding) {
        super(context);

        this.context = context;

        int imageDimension = ViewUtils.dpToPx(imageSize);
        int layoutDimension = ViewUtils.dpToPx(layoutSize);

        // The bubble uses LinearLayout params, so its size and side margins take effect inside a
        // LinearLayout parent; for example layoutSize 60 and horizontalPadding 8 give a dpToPx(60)
        // square with dpToPx(8) on the left and on the right.
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                layoutDimension, layoutDimension);
        mainLayoutParams.leftMargin = ViewUtils.dpToPx(horizontalPadding);
        mainLayoutParams.rightMargin = ViewUtils.dpToPx(horizontalPadding);

        setLayoutParams(mainLayoutParams);
        // Only records state 0 here: mainImage is still null, so setMainBubbleState skips both the
        // hide block and the case 0 branch.
        setMainBubbleState(0);

        // The init methods below assign these fields the views returned by ActivityHelper; only
        // loaderView is kept and configured in place by initLoader.
        stateTwoImage = new ImageView(context);
        stateThreeImage = new ImageView(context);
        mainImage = new ImageView(context);
        stateFiveImage = new ImageView(context);
        stateFourImage = new ImageView(context);
        stateSixImage = new ImageView(context);
        stateSevenImage = new ImageView(context);
        stateNineImage = new ImageView(context);
        stateTenImage = new ImageView(context);
        stateEightImage = new ImageView(context);
        loaderView = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLargeInverse);
        // Must be assigned before the init calls, which pass this object to createImageView.
        layoutParams = new RelativeLayout.LayoutParams(imageDimension, imageDimension);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The elevation is passed as 15 directly, without dpToPx.
        ViewCompat.setElevation(this, 15);

        this.initMainImage();
        this.initStateTwoImage();
        this.initStateThreeImage();
        this.initStateFourImage();
        this.initStateFiveImage();
        this.initLoader();
        this.initStateSixImage();
        this.initStateSevenImage();
        this.initStateEightImage();
        this.initStateNineImage();
        this.initStateTenImage();

        // RelativeLayout draws later children on top, so this order stacks stateTwoImage lowest
        // and stateTenImage highest, with the spinner above the main image and states two to five
        // but under states six to ten.
        addView(stateTwoImage);
        addView(stateThreeImage);

        addView(mainImage);
        addView(stateFiveImage);
        addView(stateFourImage);

        addView(loaderView);

        addView(stateSixImage);
        addView(stateSevenImage);
        addView(stateEightImage);
        addView(stateNineImage);
        addView(stateTenImage);

        // mainImage and loaderView are left visible here; the call below hides them too and then
        // shows only the main image.
        stateTwoImage.setVisibility(GONE);
        stateThreeImage.setVisibility(GONE);
        stateFiveImage.setVisibility(GONE);
        stateFourImage.setVisibility(GONE);
        stateSixImage.setVisibility(GONE);
        stateSevenImage.setVisibility(GONE);
        stateEightImage.setVisibility(GONE);
        stateNineImage.setVisibility(GONE);
        stateTenImage.setVisibility(GONE);
        // Unlike the earlier call, every child now exists, so this hides the spinner and fades the
        // main image in.
        setMainBubbleState(0);
    }

    private void initMainImage() {
        ImageView main = ActivityHelper.createImageView(3,
                DrawableIds.MAIN_BUBBLE,
                layoutParams,
                context);

        this.mainImage = main;
    }

    /**
     * Makes the spinner indeterminate, pads it and tints it white; any exception is only logged,
     * so construction goes on with whatever steps had finished.
     */
    private void initLoader() {
        try {
            // Padding of dpToPx(10) on all four sides of the spinner.
            int p = ViewUtils.dpToPx(10);

            this.loaderView.setIndeterminate(true);
            this.loaderView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            this.loaderView.setPadding(p, p, p, p);

            // Below API 21 the drawable is wrapped, tinted white and unwrapped through
            // DrawableCompat; from API 21 a white SRC_IN color filter is set on the drawable
            // directly.
            if (Build.VERSION.SDK_INT < 21) {
                Drawable wrapDrawable = DrawableCompat.wrap(this.loaderView.getIndeterminateDrawable());

                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), android.R.color.white));
                this.loaderView.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
            } else {
                this.loaderView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception ex) {
            AbbiLog.error("setLoaderView error: " + ex.getMessage());
        }
    }

    private void initStateTwoImage() {
        int padding = ViewUtils.dpToPx(5);
        ImageView stateTwoImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_TWO, layoutParams, context);
        this.stateTwoImage = stateTwoImage;
    }

    private void initStateThreeImage() {
        // Uses MATCH_PARENT with zero padding, so this state fills the whole bubble instead of the
        // image-sized center square.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView stateThreeImage = ActivityHelper.createImageView(0, DrawableIds.STATE_THREE, layout, context);
        this.stateThreeImage = stateThreeImage;
    }

    private void initStateFourImage() {
        int padding = ViewUtils.dpToPx(1);
        ImageView stateFourImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_FOUR, layoutParams, context);
        this.stateFourImage = stateFourImage;
    }

    private void initStateFiveImage() {
        int padding = ViewUtils.dpToPx(1);
        ImageView stateFiveImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_FIVE, layoutParams, context);
        this.stateFiveImage = stateFiveImage;
    }

    private void initStateSixImage() {
        int padding = ViewUtils.dpToPx(1);
        ImageView stateSixImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_SIX, layoutParams, context);
        this.stateSixImage = stateSixImage;
    }

    private void initStateSevenImage() {
        int padding = ViewUtils.dpToPx(1);
        ImageView stateSevenImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_SEVEN, layoutParams, context);
        this.stateSevenImage = stateSevenImage;
    }

    private void initStateTenImage() {
        int padding = ViewUtils.dpToPx(5);
        ImageView stateTenImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_TEN, layoutParams, context);
        // The image-size params passed to createImageView are replaced so this state fills the
        // whole bubble.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stateTenImage.setLayoutParams(layout);
        this.stateTenImage = stateTenImage;
    }

    private void initStateNineImage() {
        int padding = ViewUtils.dpToPx(5);
        ImageView stateNineImage = ActivityHelper.createImageView(padding, DrawableIds.STATE_NINE, layoutParams, context);
        // As with state ten, full-bubble params replace the shared image-size ones.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stateNineImage.setLayoutParams(layout);
        this.stateNineImage = stateNineImage;
    }

    private void initStateEightImage() {
        int padding = ViewUtils.dpToPx(1);
        ImageView stateEight = ActivityHelper.createImageView(padding, DrawableIds.STATE_EIGHT, layoutParams, context);
        this.stateEightImage = stateEight;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Stores the state, hides every child and shows the one child for that value; the hide step
     * runs first so switching, for example, from 6 to 2 leaves only stateTwoImage visible.
     */
    public void setMainBubbleState(int state) {
        this.state = state;

        // mainImage is null only during the constructor's first call, before any child exists;
        // then the hide step is skipped.
        if (this.mainImage != null) {
            // Hide all
            stateTwoImage.setVisibility(GONE);
            stateThreeImage.setVisibility(GONE);
            stateFiveImage.setVisibility(GONE);
            stateFourImage.setVisibility(GONE);
            loaderView.setVisibility(GONE);
            // The fade-out is started but GONE takes effect at once; if the same view is then
            // shown, its later alpha(1) animation takes over from this alpha(0) one.
            mainImage.animate().alpha(0);
            mainImage.setVisibility(GONE);
            stateSixImage.animate().alpha(0);
            stateSixImage.setVisibility(GONE);
            stateSevenImage.animate().alpha(0);
            stateSevenImage.setVisibility(GONE);
            stateEightImage.setVisibility(GONE);
            stateNineImage.setVisibility(GONE);
            stateTenImage.setVisibility(GONE);
        }

        // Values outside 0 to 10 leave every child hidden while still being stored. Cases 1 to 10
        // use the views without a null check, so they rely on the constructor having finished.
        switch (state) {
            case 0: // main bubble
                if (this.mainImage != null) {
                    // Fading alpha back to 1 is needed because the hide step started an alpha(0)
                    // animation on this view.
                    this.mainImage.animate().alpha(1.0f);
                    this.mainImage.setVisibility(VISIBLE);
                }
                break;
            case 1: // loading
                // Only the spinner shows; the main image stays hidden while loading.
                this.loaderView.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.stateTwoImage.setVisibility(VISIBLE);
                break;
            case 3:
                this.stateThreeImage.setVisibility(VISIBLE);
                break;
            case 4:
                this.stateFourImage.setVisibility(VISIBLE);
                break;
            case 5:
                this.stateFiveImage.setVisibility(VISIBLE);
                break;
            case 6:
                // Fades in from the alpha the hide step was animating toward zero.
                this.stateSixImage.animate().alpha(1.0f);
                this.stateSixImage.setVisibility(VISIBLE);
                break;
            case 7:
                this.stateSevenImage.animate().alpha(1.0f);
                this.stateSevenImage.setVisibility(VISIBLE);
                break;
            case 8:
                this.stateEightImage.setVisibility(VISIBLE);
                break;
            case 9:
                // The hide step never animates alpha on this view, so this fade only matters if
                // its alpha was changed elsewhere.
                this.stateNineImage.animate().alpha(1.0f);
                this.stateNineImage.setVisibility(VISIBLE);
                break;
            case 10:
                this.stateTenImage.animate().alpha(1.0f);
                this.stateTenImage.setVisibility(VISIBLE);
                break;
        }
    }
}
