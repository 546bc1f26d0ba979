/*
 * Builds the top-of-screen row of bubble widgets, all created hidden: from left to right, a
 * secondary bubble, the precise-capture button bar, the main bubble, an exclamation badge and a
 * navigate bubble. The layout holds no logic beyond construction. Callers fetch each child through
 * the getters and switch its visibility or state themselves. The LevelListener passed in goes
 * straight to the button bar, whose level buttons call it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.core.view.ViewCompat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BubbleLayout extends LinearLayout {

    private static int bubbleSize = ViewUtils.dpToPx(70);

    private MainBubbleView mainBubbleView;
    private PreciseCaptureButtonsLayout preciseCaptureButtons;
    private BubbleView secondaryBubbleView;
    private NavigateBubbleView navigateBubbleView;
    private TextView editWtBadge;
    private LevelListener listener;

    public BubbleLayout(Context context, LevelListener listener) {

        super(context);

        this.listener = listener;

        setMainLayout(context);
    }

    /**
     * Builds a 25dp white circular badge showing a bold "!". The negative 20dp left margin pulls
     * it back over the main bubble, which is added just before it. The 4dp top margin drops it
     * slightly below the row's top edge.
     */
    private TextView createBadgeView(Context context) {
        TextView badge = new TextView(context);

        int padding = ViewUtils.dpToPx(25);

        RelativeLayout.LayoutParams wtBadgeParams = new RelativeLayout.LayoutParams(padding, padding);
        wtBadgeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
        wtBadgeParams.setMargins(-ViewUtils.dpToPx(20), ViewUtils.dpToPx(4), 0, 0);

        badge.setText("!");
        badge.setGravity(Gravity.CENTER);
        badge.setTextSize(12);
        badge.setTextColor(Color.parseColor(ThemeColors.mutedPinkColor));
        badge.setTypeface(null, Typeface.BOLD);

        GradientDrawable shadowDrawable = new GradientDrawable();
        // The large corner radius rounds the square badge into a circle.
        shadowDrawable.setCornerRadius(100);
        shadowDrawable.setColor(Color.WHITE);

        // Below API 16 no background is set, so the badge shows as plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            badge.setBackground(shadowDrawable);
        }

        ViewCompat.setElevation(badge, 20);

        badge.setLayoutParams(wtBadgeParams);
        return badge;
    }

    /**
     * Creates the children and gives the main and secondary bubbles their ids. It also fixes this
     * row's place in a RelativeLayout parent: centered horizontally at the top and pushed down by
     * the status bar height so it is not drawn under the status bar.
     */
    private void setMainLayout(Context context) {
        mainBubbleView = new MainBubbleView(context, 80, 45, 10);
        mainBubbleView.setId(R.id.abbi_walk_me_bubble_view);

        preciseCaptureButtons = new PreciseCaptureButtonsLayout(context, this.listener, 45, 10);

        secondaryBubbleView = new BubbleView(context, 45, 10);
        secondaryBubbleView.setId(R.id.abbi_walk_me_secondary_bubble_view);

        editWtBadge = createBadgeView(context);
        navigateBubbleView = new NavigateBubbleView(context, 45, 10);

        // Clipping is turned off so the overlapping badge and the children's elevation shadows are
        // not cut off at this layout's bounds.
        setClipToPadding(false);
        setClipChildren(false);
        setGravity(Gravity.CENTER_VERTICAL);
        // Forcing left-to-right keeps the child order fixed in right-to-left locales; a failure
        // here is only logged.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                AbbiLog.error(e.getMessage());
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            this.setClipToOutline(false);
        }

        RelativeLayout.LayoutParams globalLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        globalLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        globalLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        globalLayoutParams.topMargin = ViewUtils.getStatusBarHeight(context);
        setLayoutParams(globalLayoutParams);

        // The order of these addView calls is the on-screen order, since a LinearLayout is
        // horizontal by default.
        addView(secondaryBubbleView);
        addView(preciseCaptureButtons);
        addView(mainBubbleView);
        addView(editWtBadge);
        addView(navigateBubbleView);

        mainBubbleView.setVisibility(GONE);
        secondaryBubbleView.setVisibility(GONE);
        preciseCaptureButtons.setVisibility(GONE);
        editWtBadge.setVisibility(GONE);
        navigateBubbleView.setVisibility(GONE);
    }

    public TextView getEditWtBadge() {
        return this.editWtBadge;
    }

    public MainBubbleView getMainBubbleView() {
        return this.mainBubbleView;
    }

    public NavigateBubbleView getNavigateBubbleView() {
        return this.navigateBubbleView;
    }

    public PreciseCaptureButtonsLayout getPreciseCaptureButtonsLayout() {
        return this.preciseCaptureButtons;
    }

    public BubbleView getSecondaryBubbleView() {
        return secondaryBubbleView;
    }

    public interface LevelListener {
        void onLevelUp();
        void onLevelDown();
    }
}
