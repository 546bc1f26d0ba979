/*
 * Shows a round status badge: a square ImageView centered in this layout, with an oval
 * GradientDrawable behind it whose color and icon are picked by setState. The constructor builds
 * the views once, and setState can then be called repeatedly to recolor the same oval and load a
 * new icon into the same ImageView.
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

public class BubbleView extends RelativeLayout{

    private GradientDrawable bubbleBackground;
    private ImageView iconView;
    private int state;

    public BubbleView(Context context, int dpSize, int marginWidth) {
        super(context);
        // LinearLayout parameters are used, so the side margins take effect when this view is
        // placed in a LinearLayout parent.
        final LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayoutParams.leftMargin = ViewUtils.dp(marginWidth);
        mainLayoutParams.rightMargin = ViewUtils.dp(marginWidth);
        setLayoutParams(mainLayoutParams);
        int pixelSize =ViewUtils.dp(dpSize);
        bubbleBackground = new GradientDrawable();
        bubbleBackground.setShape(GradientDrawable.OVAL);
        // The oval and the icon box share one pixel size, so the colored circle fills the icon's
        // whole area.
        bubbleBackground.setSize(pixelSize, pixelSize);
        iconView = new ImageView(context);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                pixelSize,
                pixelSize);
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconView.setLayoutParams(imageLayoutParams);
        ViewCompat.setElevation(iconView, 12);
        addView(iconView);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        String imageName = null;
        // States 2, 3 and 4 each set a color and an icon. States 3 and 4 share the check icon and
        // the 5/7 dp padding and differ only in color. Any other value keeps the previous color
        // and leaves imageName null.
        switch (state) {
            case 2:
                bubbleBackground.setColor(Color.parseColor(ThemeColors.errorRedColor));
                imageName = DrawableIds.ICON_WARNING;
                break;
            case 3:
                int skippedPadding = ViewUtils.dp(7);
                iconView.setPadding(ViewUtils.dp(5), skippedPadding, skippedPadding, skippedPadding);
                bubbleBackground.setColor(Color.parseColor(ThemeColors.greenColor));
                imageName = DrawableIds.ICON_CHECK;
                break;
            case 4:
                int completedPadding = ViewUtils.dp(7);
                iconView.setPadding(ViewUtils.dp(5), completedPadding, completedPadding, completedPadding);
                bubbleBackground.setColor(Color.parseColor(ThemeColors.mutedPinkColor));
                imageName = DrawableIds.ICON_CHECK;
                break;
        }
        ViewUtils.setBackground(iconView, bubbleBackground);
        // Without an icon name nothing is loaded and an error is logged instead.
        if (imageName != null) {
            ResourceCache.getInstance().loadImage(imageName, iconView);
        } else {
            AbbiLog.error("Failed to load secondary bubble image");
        }
    }
}
