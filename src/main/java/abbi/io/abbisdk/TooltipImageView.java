/*
 * Shows a tooltip overlay drawable as the image and records a margin from ViewUtils.dpToPx(8), set
 * once during construction and read through getLayoutMargins.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TooltipImageView extends AppCompatImageView {
    private int layoutMargins;

    public TooltipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawable(context);
    }

    private void initDrawable(Context context) {
        TooltipOverlayDrawable overlayDrawable = new TooltipOverlayDrawable(context);
        setImageDrawable(overlayDrawable);

        // Set only here, so the margin stays fixed after the constructor returns.
        layoutMargins = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargins;
    }
}
