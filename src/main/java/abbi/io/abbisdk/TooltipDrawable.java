/*
 * Builds and fills a Path for a tooltip background: a rounded rectangle shrunk on every side by
 * the arrow size, optionally with a triangular arrow whose tip reaches the outer bounds. setArrow
 * stores the arrow side, size and anchor, and onBoundsChange stores new bounds. Either one
 * rebuilds the path through updatePath, which falls back to a plain rounded rectangle when there
 * is no anchor or no side. Anchor coordinates are treated as offsets from the inset left and top
 * edges. clampAnchor slides the arrow along its edge so it stays between the corner curves. The
 * fill and its shadow come only from the builder's shadow settings.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PositionedViewFactory.ArrowSide;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.annotation.Nullable;

/**
 * Draws a rounded tooltip background, optionally with an arrow pointing at an anchor point.
 */
class TooltipDrawable extends Drawable {

    /**
     * Ratio of arrow size to arrow half-width. Example: an arrow size of 14 gives a half-width of
     * 10.
     */
    private final float arrowScale;
    private final float cornerRadius;
    /**
     * Null when the builder has no shadow; draw then paints nothing and setAlpha has no effect.
     */
    private final Paint fillPaint;
    private final Path path;
    private ArrowSide arrowSide;
    /**
     * Scratch point rewritten by clampAnchor on each path build, holding the arrow tip as an
     * offset from the inset left/top.
     */
    private final Point arrowPoint = new Point();
    private Point anchorPoint;
    private final RectF boundsRect;
    private final Rect outlineRect = new Rect();
    /**
     * Arrow size. The body is shrunk by it on all four sides, so an arrow on any edge has room to
     * reach the outer bounds.
     */
    private int inset = 0;
    private int arrowHalfWidth = 0;

    public TooltipDrawable(PositionedViewFactory.Builder factoryBuilder) {

        cornerRadius = factoryBuilder.cornerRadius;

        arrowScale = 1.4F;

        boundsRect = new RectF();

        if (null != factoryBuilder.shadow) {
            fillPaint = new Paint();
            fillPaint.setColor(factoryBuilder.shadow.getColorInt());
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShadowLayer(factoryBuilder.shadow.getRadiusPx(),
                    factoryBuilder.shadow.getOffsetX(), factoryBuilder.shadow.getOffsetY(), factoryBuilder.shadow.getColorInt());
        } else {
            fillPaint = null;
        }

        path = new Path();
    }

    /**
     * Clamps each coordinate of the point into the given box in place, one axis at a time.
     */
    private static void clampPoint(int minX, int minY, int maxX, int maxY, Point point) {
        if (point.y < minY) {
            point.y = minY;
        } else if (point.y > maxY) {
            point.y = maxY;
        }

        if (point.x < minX) {
            point.x = minX;
        }
        if (point.x > maxX) {
            point.x = maxX;
        }
    }

    /**
     * Traces the shape clockwise from the top-left corner with quadratic corners. The arrow goes
     * on the edge facing away from arrowSide: BOTTOM puts it on the top edge pointing up, LEFT on
     * the right edge, TOP on the bottom edge and RIGHT on the left edge. Its base lies on the
     * inset edge and its tip on the outer bounds. If clampAnchor returns false, no arrow is drawn.
     */
    private void buildPath(Rect bounds, int left, int top, int right, int bottom, float bottomMax, float rightMax, float topMin, float leftMin) {

        boolean alignedArrow = clampAnchor(left, top, right, bottom, bottomMax, rightMax, topMin, leftMin,
                arrowPoint, anchorPoint, arrowSide, arrowHalfWidth);

        clampPoint(left, top, right, bottom, arrowPoint);

        path.reset();
        path.moveTo(left + cornerRadius, top);

        // arrow top
        if (alignedArrow && arrowSide == ArrowSide.BOTTOM) {
            path.lineTo(left + arrowPoint.x - arrowHalfWidth, top);
            path.lineTo(left + arrowPoint.x, bounds.top);
            path.lineTo(left + arrowPoint.x + arrowHalfWidth, top);
        }

        // top-right corner
        path.lineTo(right - cornerRadius, top);
        path.quadTo(right, top, right, top + cornerRadius);

        // arrow right
        if (alignedArrow && arrowSide == ArrowSide.LEFT) {
            path.lineTo(right, top + arrowPoint.y - arrowHalfWidth);
            path.lineTo(bounds.right, top + arrowPoint.y);
            path.lineTo(right, top + arrowPoint.y + arrowHalfWidth);
        }

        // bottom-right corner
        path.lineTo(right, bottom - cornerRadius);
        path.quadTo(right, bottom, right - cornerRadius, bottom);

        // arrow bottom
        if (alignedArrow && arrowSide == ArrowSide.TOP) {
            path.lineTo(left + arrowPoint.x + arrowHalfWidth, bottom);
            path.lineTo(left + arrowPoint.x, bounds.bottom);
            path.lineTo(left + arrowPoint.x - arrowHalfWidth, bottom);
        }

        // bottom-left corner
        path.lineTo(left + cornerRadius, bottom);
        path.quadTo(left, bottom, left, bottom - cornerRadius);

        // arrow left
        if (alignedArrow && arrowSide == ArrowSide.RIGHT) {
            path.lineTo(left, top + arrowPoint.y + arrowHalfWidth);
            path.lineTo(bounds.left, top + arrowPoint.y);
            path.lineTo(left, top + arrowPoint.y - arrowHalfWidth);
        }

        // top-left corner
        path.lineTo(left, top + cornerRadius);
        path.quadTo(left, top, left + cornerRadius, top);
    }

    /**
     * Make sure the anchor is aligned properly with the rounded corners of the arrow.
     *
     * @return true if alignment was provided, false if not possible
     */
    private static boolean clampAnchor(int left, int top, int right, int bottom, float bottomMax, float rightMax, float topMin, float leftMin,
                                       Point arrowPoint, Point anchor, ArrowSide arrowSide, int arrowHalf) {

        // Starts from the raw anchor. The point is then adjusted only along the edge carrying the
        // arrow.
        arrowPoint.set(anchor.x, anchor.y);

        // Side arrows move vertically. An anchor outside top..bottom gives no arrow. Otherwise the
        // base is pulled inside the straight part of the edge. Example: top 10, corner radius 8
        // and bottom 110 give bottomMax 102; with half-width 10 and y 95, 10 + 95 + 10 = 115 >
        // 102, so y becomes 102 - 10 - 10 = 82.
        if (arrowSide == ArrowSide.RIGHT || arrowSide == ArrowSide.LEFT) {
            if (arrowPoint.y < top || arrowPoint.y > bottom) {
                return false;
            }

            if (top + arrowPoint.y + arrowHalf > bottomMax) {
                arrowPoint.y = (int) (bottomMax - arrowHalf - top);
            } else if (top + arrowPoint.y - arrowHalf < topMin) {
                arrowPoint.y = (int) (topMin + arrowHalf - top);
            }
        } else if (arrowPoint.x < left || arrowPoint.x > right) {
            return false;
        } else if (arrowPoint.x < left || arrowPoint.x > right) {
            return false;
        } else if (left + arrowPoint.x + arrowHalf > rightMax) {
            arrowPoint.x = (int) (rightMax - arrowHalf - left);
        } else if (left + arrowPoint.x - arrowHalf < leftMin) {
            arrowPoint.x = (int) (leftMin + arrowHalf - left);
        }

        return true;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Rebuilds only when the side, size or anchor actually changes, and stores a new Point rather
     * than the caller's instance. With empty bounds the path waits for onBoundsChange.
     */
    public void setArrow(ArrowSide arrowSide, int arrowSize, @Nullable Point anchorPoint) {

        if (arrowSide != this.arrowSide || arrowSize != this.inset || !GeometryUtils.isSamePoint(this.anchorPoint, anchorPoint)) {
            this.arrowSide = arrowSide;
            this.inset = arrowSize;
            this.arrowHalfWidth = (int) (inset / arrowScale);
            if (null != anchorPoint) {
                this.anchorPoint = new Point(anchorPoint);
            } else {
                this.anchorPoint = null;
            }

            Rect outlineRect = getBounds();
            if (!outlineRect.isEmpty()) {
                updatePath(getBounds());
                invalidateSelf();
            }
        }
    }

    /**
     * All shape edges sit inside bounds by the inset. The Cr values mark where the corner curves
     * begin and limit how far clampAnchor lets the arrow base slide.
     */
    void updatePath(Rect bounds) {
        // adjust for inset
        final int left = (bounds.left + inset);
        final int top = (bounds.top + inset);
        final int right = (bounds.right - inset);
        final int bottom = (bounds.bottom - inset);

        final float rightCr = right - cornerRadius;
        final float bottomCr = bottom - cornerRadius;
        final float leftCr = left + cornerRadius;
        final float topCr = top + cornerRadius;

        if (null != anchorPoint && null != arrowSide) {
            buildPath(bounds, left, top, right, bottom, bottomCr, rightCr, topCr, leftCr);
        } else {
            boundsRect.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(boundsRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (null != fillPaint) {
            canvas.drawPath(path, fillPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (null != fillPaint) {
            fillPaint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {

        // Reported as 1 when there is no paint, so getOutline treats the drawable as not fully
        // opaque.
        int currentAlpha = 1;

        if (null != fillPaint) {
            currentAlpha = fillPaint.getAlpha();
        }

        return currentAlpha;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getOutline(Outline outline) {
        copyBounds(outlineRect);
        outlineRect.inset(inset, inset);
        outline.setRoundRect(outlineRect, getCornerRadius());
        if (getAlpha() < 255) {
            outline.setAlpha(0);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }
}
