/*
 * Captures the on-screen position and size of a target view, or of a given rectangle, and draws
 * the highlight shape around it. Both constructors take the screen size from the activity's
 * content view and shift the top up by the status bar height when the activity has an action bar.
 * They then derive the shape flag, center, corner radius, bounds and extra radius in that order,
 * since later values read earlier ones. draw paints a clamped rounded rectangle when the circular
 * flag is set and an enlarged oval otherwise. setTop repeats the derivation; setLeft does not.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class SpotlightTarget {

    //target position and size
    private int left, top;
    private int width;
    private int height;
    private int radius;
    /**
     * Half the larger side of the bounds times the square root of two, so an oval of that radius
     * reaches the target's corners.
     */
    private int extraRadius;

    private int screenWidth;
    private int screenHeight;

    private Point center;

    private View view;

    /**
     * Optional highlight padding in pixels; null falls back to the computed radius.
     */
    private Integer paddingX = null;
    private Integer paddingY = null;

    private int minRadius;

    private boolean circular;

    private RectF bounds;

    private WeakReference<Activity> activityRef;

    private int computeRadius() {
        // Example: 400x200 gives 200 / 20 = 10, raised to minRadius (8dp) when that is larger.
        int minSize = width > height ? height : width;
        int radius = minSize / 20;

        return radius < minRadius ? minRadius : radius;
    }

    private boolean computeCircular() {

        boolean result = false;

        int avgSize = (width + height) / 2;

        int smallSize = screenHeight > screenWidth ? screenWidth : screenHeight;

        // Large targets always get true: on a 1080x1920 content view the threshold is 1080 / 10 *
        // 4 = 432, so a 500x400 target, with average 450, qualifies.
        if (avgSize > (smallSize / 10 * 4)) {
            result = true;
        } else {
            // Smaller targets need an average of at least 40dp and must not be near-square; for
            // example, 200x190 falls inside the 0.8 to 1.2 ratio and becomes false.
            result = avgSize >= ViewUtils.dpToPx(40);
            result = (width * 1.2 > height && height > width * 0.8) ? false : result;
            result = (height * 1.2 > width && width > height * 0.8) ? false : result;
        }

        return result;
    }

    private int computeExtraRadius() {
        int w = (int) bounds.width() / 2;
        int h = (int) bounds.height() / 2;

        int near = Math.max(w, h);

        // Example: bounds of 200x100 give halves 100 and 50, so near is 100 and the result is 141.
        return (int) (near * (Math.sqrt(2) / 2) * 2);
    }

    /**
     * @param activity The activity that is current shown
     * @param view     The target view
     */
    public SpotlightTarget(Activity activity, View view) {
        activityRef = new WeakReference<>(activity);

        // screen size is taken from the activity's content view
        ViewGroup root = (ViewGroup) ViewUtils.getContentView(activity);
        this.screenWidth = root.getWidth();
        this.screenHeight = root.getHeight();

        this.view = view;

        int[] off = new int[2];
        this.view.getLocationInWindow(off);

        // getLocationInWindow counts from the window top, so the status bar is subtracted when an
        // action bar is present.
        Point location = (ActivityHelper.hasActionBar(activity)) ?
                new Point(off[0], off[1] - ViewUtils.getStatusBarHeight(activity)) : ViewUtils.createPoint(off[0], off[1]);

        this.left = location.x;
        this.top = location.y;
        this.width = this.view.getWidth();
        this.height = this.view.getHeight();

        this.minRadius = ViewUtils.dpToPx(8);
        this.circular = computeCircular();
        this.center = new Point(this.left + (this.width / 2), this.top + (this.height / 2));
        this.radius = computeRadius();
        this.bounds = createBounds();
        this.extraRadius = computeExtraRadius();
    }

    /**
     * @param activity The activity that is current shown
     * @param view     The target view
     * @param rect     The target bounds
     */
    public SpotlightTarget(Activity activity, View view, RectF rect) {
        this.activityRef = new WeakReference<>(activity);
        this.view = view;


        // For an explicit rect, the status bar shift also requires that the device has no
        // permanent menu key.
        Point location = (ActivityHelper.hasActionBar(activity) &&
                !ViewConfiguration.get(activity.getApplicationContext()).hasPermanentMenuKey()) ?
                new Point((int) rect.left, (int) rect.top - ViewUtils.getStatusBarHeight(activity)) :
                ViewUtils.createPoint((int) rect.left, (int) rect.top);
        this.left = location.x;
        this.top = location.y;
        this.width = (int) rect.width();
        this.height = (int) rect.height();

        // Set before computeRadius runs below, because that method clamps against it.
        this.minRadius = ViewUtils.dpToPx(8);

        // screen size is taken from the activity's content view
        ViewGroup root = (ViewGroup) ViewUtils.getContentView(activity);
        this.screenWidth = root.getWidth();
        this.screenHeight = root.getHeight();

        this.circular = computeCircular();
        this.center = new Point(this.left + (this.width / 2), this.top + (this.height / 2));
        this.radius = computeRadius();
        this.bounds = createBounds();
        this.extraRadius = computeExtraRadius();
    }

    /**
     * Built from the current left and top, so it must be rebuilt after any change to them.
     */
    private RectF createBounds() {
        return new RectF(this.left, this.top, this.left + this.width, this.top + this.height);
    }

    private boolean isCircular() {

        return circular;
    }

    public RectF getBounds() {
        return bounds;
    }

    /**
     * Only left changes; center, bounds and radii keep their old values until setTop recomputes
     * them, so move left before calling setTop.
     */
    public void setLeft(int left) {
        this.left = left;
    }

    public void draw(Canvas canvas, Paint paint) {
        final int margin = 0;

        if (isCircular()) {
            final int radiusX = (paddingX != null) ? paddingX : radius;
            final int radiusY = (paddingY != null) ? paddingY : radius;

            // tests if there is enough extra space on the sides of the target
            boolean enoughSpaceX = ((this.left - radiusX) > 0) &&
                    ((this.left + radiusX + this.width) < screenWidth);
            boolean enoughSpaceY = ((this.top - radiusY) > 0) &&
                    ((this.top + radiusY + this.height) < screenHeight);

            // grows the rect around the target only where there is room, then clamps it to the screen
            int l = this.left;
            int t = this.top;
            int r = this.left + this.width;
            int b = this.top + this.height;

            if (enoughSpaceX) {
                l = this.left - radiusX;
                r = this.left + this.width + radiusX;
            }
            if (enoughSpaceY) {
                t = this.top - radiusY;
                b = this.top + this.height + radiusY;
            }

            int cutoffLeft = (l < 0) ? 0 : l;
            int cutoffTop = (t < 0) ? 0 : t;
            int cutoffRight = (r > screenWidth) ? screenWidth : r;
            int cutoffBottom = (b > screenHeight) ? screenHeight : b;

            final RectF target = new RectF(cutoffLeft, cutoffTop, cutoffRight, cutoffBottom);

            // Corner radii equal the growth amounts, so a rect grown by 20 has 20-pixel corners.
            canvas.drawRoundRect(target, radiusX + margin, radiusY + margin, paint);
        } else {
            // draws an oval around the center, enlarged by the extra radius so it covers the whole target
            int l = this.center.x;
            int t = this.center.y;

            // Example: radius 10, no padding and extra radius 141 give an oval reaching 146 pixels
            // from the center on each side.
            int radiusX = (paddingX != null) ? paddingX : this.radius / 2;
            radiusX += extraRadius;
            int radiusY = (paddingY != null) ? paddingY : this.radius / 2;
            radiusY += extraRadius;

            RectF target = new RectF(l - radiusX - margin, t - radiusY - margin, l + radiusX + margin, t + radiusY + margin);

            canvas.drawOval(target, paint);
        }
    }

    public void setPaddingX(Integer paddingX){
            // The input is in dp and is stored converted to pixels; null restores the radius-based
            // default.
            this.paddingX = (paddingX != null) ?  ViewUtils.dpToPx(paddingX) : null;
    }

    public Rect getRect() {
        Rect rect = new Rect();
        bounds.round(rect);
        return rect;
    }

    public void setTop(int top) {
        this.top = top;
        this.circular = computeCircular();
        this.center = new Point(this.left + (this.width / 2), this.top + (this.height / 2));
        this.radius = computeRadius();
        this.bounds = createBounds();
        this.extraRadius = computeExtraRadius();
    }

    public void setPaddingY(Integer paddingY){
        this.paddingY = (paddingY != null) ?  ViewUtils.dpToPx(paddingY) : null;
    }
    public View getView() {
        return view;
    }

    // elevation of the target view, so a tooltip can be drawn above it
    public float getLayer() {
        return view != null ? view.getZ() : 0f;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * True only when the rounded bounds lie fully inside the content view's size.
     */
    public boolean isInScreen(){
        Rect bounds = new Rect(0, 0, screenWidth, screenHeight);
        return bounds.contains(getRect());
    }
}
