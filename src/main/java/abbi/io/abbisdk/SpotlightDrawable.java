/*
 * Paints a dimmed overlay across the whole screen with a transparent hole where the target is. It
 * draws into an offscreen bitmap and then copies that bitmap to the screen canvas. The
 * constructors capture the target and its view. Later, refresh or updateRect rebuild the target
 * from that view, reapply style padding and invalidate, so draw runs again. Each draw clears the
 * reused bitmap, fills it with the overlay color, lets the target erase its shape, then copies the
 * result to the screen.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Drawable that covers the screen with an overlay and cuts a spotlight out around the target
 */
public class SpotlightDrawable extends Drawable {

    /**
     * CLEAR transfer mode makes anything drawn with this paint erase pixels to full transparency
     * instead of adding color.
     */
    private final Paint clearPaint;
    private SpotlightTarget target;
    /**
     * Held weakly so the drawable does not keep the view alive.
     */
    private WeakReference<View> viewRef;
    private ViewStyle style;

    // bitmap is used to achieve transparent background
    private Bitmap bitmap;
    /**
     * Bound to the bitmap, and created together with it in draw.
     */
    private Canvas canvas;

    public SpotlightDrawable(SpotlightTarget target, ViewStyle style) {
        this.target = target;
        this.viewRef = new WeakReference<>(this.target.getView());

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.style = style;
        applyStylePadding();
    }

    public SpotlightDrawable(SpotlightTarget target) {
        this.target = target;
        this.viewRef = new WeakReference<>(this.target.getView());

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Acts only when a style is set, so the single-argument constructor leaves the target's
     * padding as it is.
     */
    private void applyStylePadding() {
        if (style != null) {
            target.setPaddingX(style.getColor());
            target.setPaddingY(style.getBackgroundColor());
        }
    }

    public void updateRect(RectF rect) {

        if (target.getActivity() == null || rect == null) {
            return;
        }
        // The target is replaced by one built with the given rect, so padding has to be applied
        // again afterwards.
        target = new SpotlightTarget(target.getActivity(), viewRef.get(), rect);
        applyStylePadding();
        invalidateSelf();
    }

    public boolean refresh() {

        if (target.getActivity() == null) {
            // Returns true without rebuilding when there is no activity, and also when rebuilding
            // throws.
            return true;
        }
        try {
            target = new SpotlightTarget(target.getActivity(), viewRef.get());
            applyStylePadding();
            invalidateSelf();

            return target.isInScreen();
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
            return true;
        }
    }

    @Override
    public void draw(Canvas screen) {
        try {
            if (bitmap == null || screen == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // Created at the target's screen size on the first draw and reused for later
                // draws.
                bitmap = Bitmap.createBitmap(target.getScreenWidth(), target.getScreenHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }

            // draw the overlay over the bitmap and then clear the target shape out of it
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int overlayColor;
            // Falls back to the theme overlay color when there is no style or value, or when
            // either parse throws.
            if(style == null || style.getBgImage() == null){
                overlayColor =  ThemeColors.overlayColor;
            } else {
                try {
                    int intOpacity = Color.parseColor(style.getBgImage());
                    float opacity =  Float.parseFloat(style.getFontName());

                    overlayColor = ViewUtils.withAlpha(intOpacity, opacity);
                } catch (Exception e) {
                    overlayColor =  ThemeColors.overlayColor;
                }
            }

            canvas.drawColor(overlayColor);

            // Has to follow the fill, because the clearing paint cuts the target's shape out of
            // the overlay and leaves the spotlight transparent.
            target.draw(canvas, clearPaint);

            screen.drawBitmap(bitmap, 0, 0, null);

        } catch (Exception e) {
            AbbiLog.error("Draw spotlight error: %s", e.getMessage());
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // unused
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // unused
    }

    @Override
    public int getOpacity() {
        // The output has both partly transparent overlay pixels and fully transparent hole pixels.
        return PixelFormat.TRANSLUCENT;
    }

}
