/*
 * Draws a dimmed overlay with a transparent hole cut around a target rectangle, and fades the dim
 * in when show() is called. The constructor fixes the hole's shape and base sizes once, from the
 * target and the screen size, and reads radii, a color string and an opacity text from the
 * optional style. show() drives animatedValue from 0 up to the opacity, and each frame invalidates
 * the view. onDraw then refills an offscreen bitmap with the cover color, clears a rounded
 * rectangle or an oval from it with the CLEAR paint, and copies it onto the view.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class SpotlightView extends View {

    /**
     * With the CLEAR transfer mode, shapes drawn with this paint erase bitmap pixels rather than
     * color them, which is what opens the hole.
     */
    private Paint paint;
    private boolean enabled;
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * Current overlay alpha; it stays 0 until show() starts the animation.
     */
    private float animatedValue = 0f;
    private int screenWidth;
    private int screenHeight;

    /**
     * Set from the constructor's tooltipX/tooltipY, these size the offscreen bitmap.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private Rect targetRect;
    private int targetWidth;
    private int targetHeight;

    private boolean useRoundRect;
    private int minRadius = ViewUtils.dpToPx(8);
    private int defaultRadius;
    private int circleRadius;
    private String backColor;
    private String opacityText;
    private float opacity;
    /**
     * When non-null, these replace the computed radii for both shapes.
     */
    private Integer cornerRadiusX = null;
    private Integer cornerRadiusY = null;

    public SpotlightView(Context context, Rect targetRect, int tooltipX, int tooltipY, ViewStyle style, boolean enabled) {
        super(context);

        this.enabled = enabled;

        paint = new Paint();
        paint.setColor(0x00000000);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Point point = ViewUtils.getScreenSize();
        screenWidth = point.x;
        screenHeight = point.y;
        this.targetRect = targetRect;
        bitmapWidth = tooltipX;
        bitmapHeight = tooltipY;

        targetWidth = this.targetRect.right - this.targetRect.left;
        targetHeight = this.targetRect.bottom - this.targetRect.top;

        // Shape and radii are computed once here from the target's size at construction.
        useRoundRect = shouldUseRoundRect(targetWidth, targetHeight, point.x, point.y);
        defaultRadius = computeMinRadius(targetWidth, targetHeight);
        circleRadius = computeCircleRadius(new RectF(this.targetRect.left, this.targetRect.top, this.targetRect.right, this.targetRect.bottom));
        if(style != null){
            cornerRadiusX = style.getColor();
            cornerRadiusY = style.getBackgroundColor();
            backColor = style.getBgImage();
            opacityText = style.getFontName();
        }

        // Defaults to 0.2 when no text is given; non-numeric text makes parseFloat throw
        // NumberFormatException out of the constructor.
        opacity = opacityText != null ? Float.parseFloat(opacityText) : 0.2f;
    }

    /**
     * One twentieth of the shorter side, floored at minRadius: for a 300x100 target, 100 / 20 = 5,
     * so 8dp converted to pixels is returned.
     */
    private int computeMinRadius(int width, int height) {
        int minDimension = width > height ? height : width;
        int radius = minDimension / 20;
        if (radius < minRadius) {
            return minRadius;
        }
        return radius;
    }

    /**
     * Returns the larger half-side times sqrt(2): for 100x60, the halves are 50 and 30, and 50 *
     * 1.414 truncates to 70.
     */
    private int computeCircleRadius(RectF bounds) {
        /*
         * circle does not exactly follow the view bounds, around edges
         * therefore we're calculating a bigger circle
         */
        int halfWidth = (int) bounds.width() / 2;
        int halfHeight = (int) bounds.height() / 2;
        int max = Math.max(halfWidth, halfHeight);

        return (int) (max * (Math.sqrt(2) / 2) * 2);
    }

    /**
     * Runs for 500 ms, storing each interpolated value and invalidating so onDraw repaints with
     * the new alpha.
     */
    private void animateValue(float initialValue, float newValue) {
        ValueAnimator animator = ObjectAnimator.ofFloat(initialValue, newValue);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Large targets get a rounded rectangle and small ones an oval; between those, the aspect
     * ratio decides.
     */
    private boolean shouldUseRoundRect(int targetWidth, int targetHeight, int screenWidth, int screenHeight) {
        int averageScreen = (targetWidth + targetHeight) / 2;
        int minEdge = screenHeight > screenWidth ? screenWidth : screenHeight;

        // On a 1080x1920 screen the threshold is (1080 / 10) * 4 = 432, so a 500x400 target
        // (average 450) gets a rounded rectangle.
        if (averageScreen > (minEdge / 10) * 4) {
            return true;
        } else if (averageScreen < ViewUtils.dpToPx(40)) {
            return false;
        }

        // nearly square targets get an oval, elongated ones a rounded rectangle
        boolean aspectRatio;
        // A 200x180 target passes the first test (240 > 180 and 180 > 160), so it gets an oval.
        if ((targetWidth * 1.2 > targetHeight &&
                targetHeight > targetWidth * 0.8)
                || (targetHeight * 1.2 > targetWidth &&
                targetWidth > targetHeight * 0.8)) {
            aspectRatio = false;
        } else {
            aspectRatio = true;
        }
        return aspectRatio;
    }

    public void show() {
        animateValue(0f, opacity);
    }

    /**
     * Uses the full opacity rather than the animated value; an unparsable color string falls back
     * to the theme overlay color.
     */
    public int getBackCoverColor() {
        int backCoverColor = ThemeColors.overlayColor;
        if (backColor != null) {
            try {
                int color = Color.parseColor(backColor);
                backCoverColor = ViewUtils.applyAlpha(color, opacity);
            } catch (Exception e) {
                backCoverColor = ThemeColors.overlayColor;
            }
        }
        return backCoverColor;
    }

    public Rect getRect() {
        return this.targetRect;
    }

    private void paint(Canvas canvas) {
        if (enabled == true) {
            // The bitmap is created on the first enabled draw and reused after that.
            if (bitmap == null || canvas == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(bitmap);
            }

            // Wipes the previous frame, so the cover color does not build up and earlier holes do
            // not linger.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int backCoverColor = ThemeColors.overlayColor;
            if (backColor != null) {
                try {
                    int color = Color.parseColor(backColor);
                    // Alpha follows animatedValue; without a backColor the theme overlay color is
                    // drawn at once, with no fade.
                    backCoverColor = ViewUtils.applyAlpha(color, (float) animatedValue);
                } catch (Exception e) {
                    backCoverColor = ThemeColors.overlayColor;
                }
            }
            this.canvas.drawColor(backCoverColor);
            if (useRoundRect) {
                int cornerRadius_x = defaultRadius;
                int cornerRadius_y = defaultRadius;
                if (cornerRadiusX != null) {
                    cornerRadius_x = cornerRadiusX;
                }
                if (cornerRadiusY != null) {
                    cornerRadius_y = cornerRadiusY;
                }
                boolean canIncreaseX = false, canIncreaseY = false;
                // The hole is widened by the radius on both sides only if it then stays inside the
                // screen: with left 10 and radius 20, 10 - 20 < 0, so the target's own edges are
                // kept.
                if ((targetRect.left - cornerRadius_x > 0) && ((targetRect.left + cornerRadius_x + targetWidth) < screenWidth)) {
                    canIncreaseX = true;
                }
                if ((targetRect.top - cornerRadius_y) > 0 && ((targetRect.top + cornerRadius_y + targetHeight) < screenHeight)) {
                    canIncreaseY = true;
                }
                int left = canIncreaseX ? (targetRect.left - cornerRadius_x) : targetRect.left;
                if (left < 0) {
                    left = 0;
                }
                int top = canIncreaseY ? (targetRect.top - cornerRadius_y) : targetRect.top;
                if (top < 0) {
                    top = 0;
                }
                // When not widened, right and bottom follow from the possibly clamped left/top
                // plus the target's size.
                int right = canIncreaseX ? (targetRect.left + targetWidth + cornerRadius_x) : (left + targetWidth);
                int bottom = canIncreaseY ? (targetRect.top + targetHeight + cornerRadius_y) : (top + targetHeight);
                RectF rect = new RectF(left, top, right, bottom);
                this.canvas.drawRoundRect(rect, cornerRadius_x, cornerRadius_y, paint);
                AbbiLog.debug("Spotlight: Left: " + left + "; Top: " + top + "; Right: " + right + "; Bottom: " + bottom);
            } else {
                int centerX = targetRect.centerX();
                int centerY = targetRect.centerY();

                // The oval's radii are circleRadius plus the style value, or plus half of
                // defaultRadius when no style value is set.
                int cornerRadius_x = cornerRadiusX != null ? cornerRadiusX : defaultRadius / 2;
                int cornerRadius_y = cornerRadiusY != null ? cornerRadiusY : defaultRadius / 2;
                cornerRadius_x += circleRadius;
                cornerRadius_y += circleRadius;
                this.canvas.drawOval(new RectF(centerX - cornerRadius_x, centerY - cornerRadius_y, centerX + cornerRadius_x, centerY + cornerRadius_y), this.paint);
            }

            // Here canvas is the view's own canvas passed from onDraw, not the bitmap's canvas
            // field.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint(canvas);
    }
}
