/*
 * A ValueAnimator runs fraction from 0 to 1 every 1200 ms and repeats without end. Each update
 * stores the value and invalidates the drawable, so draw runs again. Each frame draws a filled
 * outer circle that grows while it fades, and a fixed inner dot in the same theme color.
 * setVisible starts the pulse when the drawable is shown and cancels it when it is hidden.
 */
package abbi.io.abbisdk.ui.tooltip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import abbi.io.abbisdk.ThemeColors;

// A pulsing ring drawn over a tooltip's anchor point.
public class TooltipOverlayDrawable extends Drawable {
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
    /**
     * The current pulse progress from 0 to 1. It is written by the animator and read in draw.
     */
    private float fraction;

    public TooltipOverlayDrawable(Context context) {
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.parseColor(ThemeColors.primaryColor));
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(Color.parseColor(ThemeColors.primaryColor));
        pulse.setDuration(1200);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                // Invalidating asks the drawable's callback to redraw, which is what moves the
                // pulse.
                invalidateSelf();
            }
        });
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // The isStarted check keeps repeated visible calls from restarting the cycle partway
        // through.
        if (visible && !pulse.isStarted()) {
            pulse.start();
        } else if (!visible) {
            pulse.cancel();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For 48x48 bounds the radius is 24. At fraction 0.5 the outer circle has radius 18 and
        // alpha 64, and the inner dot always has radius 9.6.
        float radius = Math.min(b.width(), b.height()) / 2f;
        // The outer alpha falls from 128 to 0 over each cycle.
        outerPaint.setAlpha((int) (128 * (1 - fraction)));
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * (0.5f + 0.5f * fraction), outerPaint);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * 0.4f, innerPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the inner paint takes this alpha, because draw overwrites the outer paint's alpha
        // on every frame.
        innerPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        innerPaint.setColorFilter(colorFilter);
        outerPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The drawable is translucent because the outer ring fades and everything outside the
        // circles is left untouched.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is 48 pixels in each direction.
        return 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return 48;
    }
}
