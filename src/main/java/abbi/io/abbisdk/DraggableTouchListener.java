/*
 * A touch listener that lets a promotion view be dragged around the screen, with a sibling
 * FrameLayout moved in step. A move only starts once the finger has gone more than 50 px from the
 * touch-down point. What happens on release depends on the axis string read from the promotion:
 * the view snaps back, stays put, or stays on one axis. In the last two cases the new position is
 * saved on the promotion as screen percentages. For the "drag" interaction type, a close circle
 * rises from the bottom of the screen during the drag. Dropping the finger on it sends a close
 * action to the listener, and hovering over it vibrates once.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.core.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class DraggableTouchListener implements View.OnTouchListener {

    private InteractiveMessage promotionObject;
    private View targetView;
    private String axis; //both, vertical, horizontal, none
    private String interactionType;
    private int viewStartX;
    private int viewStartY;
    private int frameStartX;
    private int frameStartY;
    private float touchDownX;
    private float touchDownY;
    /**
     * Set when a move crosses the 50 px threshold and read and cleared on release, so a release
     * that follows a drag is handled and consumed, while a plain tap is not.
     */
    private AtomicBoolean hasMoved = new AtomicBoolean(false);
    /**
     * A weak reference, so this listener doesn't keep the CTA listener alive.
     */
    private WeakReference<CtaEvent.CtaListener> listenerRef;
    private View frameView;
    private ImageView closeCircle;
    private Context context;
    /**
     * Stops the phone vibrating again on every move event while the finger stays over the close
     * circle; it is re-armed once the finger leaves the circle.
     */
    private boolean vibrateReady = true;

    public DraggableTouchListener(Context context, WMPromotionObject promotionObject, View targetView, CtaEvent.CtaListener listener, ViewStyle style) {
        // The promotion must be an InteractiveMessage, or the cast throws here.
        this.promotionObject = (InteractiveMessage) promotionObject;
        this.targetView = targetView;
        this.listenerRef = new WeakReference<>(listener);
        this.context = context;
        this.axis = this.promotionObject.findTextWidget();
        this.interactionType = this.promotionObject.getAction();
    }

    /**
     * Returns null if building the circle throws.
     */
    private static ImageView createCloseCircle() {
        ImageView closeButton = null;
        try {
            closeButton = new ImageView(ABBI.getContext().getApplicationContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setColor(Color.LTGRAY);
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(5, Color.RED);
            closeButton.setAlpha(0.4f);
            ViewUtils.setBackgroundCompat(closeButton, circle);
            closeButton.setColorFilter(Color.RED);
            ResourceCache.getInstance().loadImage(ButtonType.CLOSE, closeButton);
        } catch (Exception e) {
            AbbiLog.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
        return closeButton;
    }

    /**
     * The view's drawing rect is shifted by its position on screen, so it can be compared with
     * MotionEvent raw coordinates, which are also screen-based.
     */
    private boolean isPointInView(View view, int x, int y) {
        Rect location = new Rect();
        int[] local = new int[2];
        view.getDrawingRect(location);
        view.getLocationOnScreen(local);
        location.offset(local[0], local[1]);
        return location.contains(x, y);
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean onTouch(View v, MotionEvent event) {
        // The first child should be the frame view.
        if (targetView.getParent() != null &&
                ((ViewGroup) targetView.getParent()).getChildAt(0) instanceof FrameLayout) {
            frameView = ((ViewGroup) targetView.getParent()).getChildAt(0);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because coordinates local to the view would
                // shift as the view itself moves.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                viewStartX = (int) targetView.getX();
                viewStartY = (int) targetView.getY();
                if (frameView != null) {
                    frameStartX = (int) frameView.getX();
                    frameStartY = (int) frameView.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                try {
                    // getAndSet clears the flag, so the next gesture starts as not moved.
                    if (hasMoved.getAndSet(false)) {
                        if (interactionType != null && interactionType.equals("drag")) {
                            if (closeCircle != null) {
                                if (isPointInView(closeCircle, (int) event.getRawX(), (int) event.getRawY())) {
                                    AbbiLog.debug("I'm in the x circle - dismiss campaign");
                                    if (listenerRef != null) {
                                        listenerRef.get().onCtaAction(-1L, "abbi://close", promotionObject.getPromotionId());
                                    }
                                }
                                // The circle is removed after every drag release, whether or not
                                // the finger ended on it.
                                if (targetView.getParent() != null) {
                                    ((RelativeLayout) targetView.getParent()).removeView(closeCircle);
                                    closeCircle = null;
                                }
                            }
                        }
                        if (axis != null) {
                            switch (axis) {
                                // Keeps the vertical drag offset and animates X back to where it
                                // started. For example, if the view started at (100, 200) and was
                                // dragged by (+80, +60), it ends at Y 260 with X sliding back to
                                // 100, and those two positions are saved as percentages.
                                case "horizontal":
                                    targetView.setY((int) (viewStartY + (event.getRawY() - touchDownY)));
                                    targetView.animate().x(viewStartX).setDuration(500).start();
                                    if (frameView != null) {
                                        frameView.setY((int) (frameStartY + (event.getRawY() - touchDownY)));
                                        frameView.animate().x(frameStartX).setDuration(500).start();
                                    }
                                    promotionObject.setWidth(ActivityHelper.pxToPercent(viewStartX, "x"));
                                    promotionObject.setHeight(ActivityHelper.pxToPercent(targetView.getY(), "y"));
                                    break;
                                // The mirror of the horizontal case: the horizontal offset is
                                // kept, Y animates back, and the resulting position is saved.
                                case "vertical":
                                    targetView.setX((int) (viewStartX + (event.getRawX() - touchDownX)));
                                    targetView.animate().y(viewStartY).setDuration(500).start();
                                    if (frameView != null) {
                                        frameView.setX((int) (frameStartX + (event.getRawX() - touchDownX)));
                                        frameView.animate().y(frameStartY).setDuration(500).start();
                                    }
                                    promotionObject.setWidth(ActivityHelper.pxToPercent(targetView.getX(), "x"));
                                    promotionObject.setHeight(ActivityHelper.pxToPercent(viewStartY, "y"));
                                    break;
                                // Nothing is saved here, because the view always ends where it
                                // started.
                                case "both":
                                    // Reset view to its original position
                                    targetView.animate().x(viewStartX).setDuration(500).start();
                                    targetView.animate().y(viewStartY).setDuration(500).start();
                                    if (frameView != null) {
                                        frameView.animate().x(frameStartX).setDuration(500).start();
                                        frameView.animate().y(frameStartY).setDuration(500).start();
                                    }
                                    break;
                                // The view stays where it was dropped, and that position is saved.
                                case "none":
                                    promotionObject.setWidth(ActivityHelper.pxToPercent(targetView.getX(), "x"));
                                    promotionObject.setHeight(ActivityHelper.pxToPercent(targetView.getY(), "y"));
                                    break;
                            }
                        }
                        // A release after a drag is consumed, so it doesn't also count as a click.
                        return true;
                    }
                } catch (Exception e) {
                    AbbiLog.error("Can't handle Action Up" + e.getMessage());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                try {
                    // Neither axis may exceed 50 px. For example, a move of (30, 40) breaks out
                    // and the view stays still, while (60, 10) starts the drag. Once past the
                    // threshold, the view jumps to the full offset from its start, not from the
                    // threshold point.
                    if (Math.abs(event.getRawX() - touchDownX) > 50 || Math.abs(event.getRawY() - touchDownY) > 50) {
                        hasMoved.set(true);
                    } else {
                        // Coming back within 50 px of the touch-down point also breaks here, so
                        // the view stays where it last was until the finger moves out again.
                        break;
                    }
                    targetView.setX((int) (viewStartX + (event.getRawX() - touchDownX)));
                    targetView.setY((int) (viewStartY + (event.getRawY() - touchDownY)));
                    if (frameView != null) {
                        frameView.setX((int) (frameStartX + (event.getRawX() - touchDownX)));
                        frameView.setY((int) (frameStartY + (event.getRawY() - touchDownY)));
                    }

                    // The circle is built at most once per drag, and only for the "drag"
                    // interaction type.
                    if (closeCircle == null && interactionType != null && interactionType.equals("drag")) {
                        closeCircle = createCloseCircle();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(70), ViewUtils.dpToPx(70));
                        // Half of the 70 dp width is 35 dp, so the circle is centred horizontally.
                        // It starts at the bottom edge of the screen and then slides up 105 dp
                        // into view.
                        closeCircle.setX((ViewUtils.getScreenSize().x / 2) - ViewUtils.dpToPx(35));
                        closeCircle.setY(ViewUtils.getScreenSize().y);
                        if (targetView.getParent() != null) {
                            // The parent is assumed to be a RelativeLayout, here and on release.
                            RelativeLayout rl = (RelativeLayout) targetView.getParent();
                            rl.addView(closeCircle, params);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                rl.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            }
                        }
                        closeCircle.animate().y(closeCircle.getY() - ViewUtils.dpToPx(105)).setDuration(500).start();
                    }

                    if (closeCircle != null && isPointInView(closeCircle, (int) event.getRawX(), (int) event.getRawY())) {
                        if (vibrateReady) {
                            try {
                                // Vibration needs the VIBRATE permission, which is checked here;
                                // that is why the lint check is suppressed on this method.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // The one-shot effect lasts 350 ms and is used from
                                            // API 26; older versions use the duration-only call.
                                            vibrator.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                        } else {
                                            //deprecated in API 26
                                            vibrator.vibrate(350);
                                        }
                                    }
                                }
                                // The flag is cleared even when permission is missing, so the
                                // check isn't repeated until the finger leaves and re-enters the
                                // circle.
                                vibrateReady = false;
                            } catch (Exception e) {
                                AbbiLog.error("can't handle with vibrate " + e.getMessage());
                            }
                        }
                    } else {
                        vibrateReady = true;
                    }
                } catch (Exception e) {
                    AbbiLog.error("Cant handle Action Move " + e.getMessage());
                }
                break;
            default:
                break;
        }
        // DOWN, MOVE and a release with no drag all return false, which leaves the view's own
        // touch handling, such as clicks, in effect.
        return false;
    }
}
