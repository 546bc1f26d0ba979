/*
 * Recognises a swipe in one configured direction from a stream of raw touch events and reports it
 * to a listener. The caller feeds every MotionEvent to handleTouchEvent. A DOWN records the start,
 * a MOVE marks a gesture in progress, and an UP compares speed and distance against thresholds
 * derived from the sensitivity given at construction. Touches outside the target view's visible
 * area are passed straight to the listener. The view and listener are held weakly, so the detector
 * keeps neither alive.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class SwipeDetector {

    private WeakReference<SwipeListener> listener;
    private int minDistance = 10;
    private int maxDistance = 240;
    private int distanceThreshold;
    private float minVelocity = 0.5f;
    private float maxVelocity = 8;
    private float velocityThreshold;
    private MotionEvent downEvent = null;
    private boolean isSwiping = false;
    private String direction;
    private WeakReference<View> targetView;


    /**
     * Sensitivity is a percentage mapped linearly onto both thresholds, so higher values demand
     * faster or longer swipes. A sensitivity of 50 gives a velocity threshold of 0.5 + 7.5 × 0.5 =
     * 4.25 px per ms and a distance threshold of (int)(0.5 × 230) + 10 = 125 dp; 0 gives 0.5 and
     * 10.
     */
    public SwipeDetector(int sensitivity, String direction, View view, SwipeListener listener ) {
        this.listener = new WeakReference<>(listener);
        targetView = new WeakReference<>(view);
        float percentage = sensitivity / 100f;
        velocityThreshold = minVelocity + (maxVelocity - minVelocity) * percentage;
        distanceThreshold = (int) (percentage * (maxDistance - minDistance)) + minDistance;
        this.direction = direction;
    }


    private boolean isEventInView(View view, MotionEvent event) {
        try {
            if (view != null) {
                // A WebView always counts as containing the touch, so its touches are never
                // forwarded as outside touches.
                if (view instanceof WebView) {
                    return true;
                } else {
                    Rect mRect = new Rect();
                    view.getGlobalVisibleRect(mRect);
                    return mRect.contains((int) event.getRawX(), (int) event.getRawY());
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return false;
    }

    public void handleTouchEvent(MotionEvent event) {
        try {
            // A touch outside the view, of any action, ends any swipe in progress and is forwarded
            // as a copy. A collected view skips this check, and every event is evaluated as a
            // swipe.
            if (targetView.get() != null && !isEventInView(targetView.get(), event)) {
                isSwiping = false;
                if (listener.get() != null) {
                    listener.get().onSwipe(MotionEvent.obtain(event));
                }
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downEvent = MotionEvent.obtain(event);
                        isSwiping = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        isSwiping = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (isSwiping) {
                            // Velocity is raw pixels per millisecond between DOWN and UP; equal
                            // timestamps with movement give infinity, which always passes.
                            float velocityX = Math.abs(downEvent.getRawX() - event.getRawX()) / (event.getEventTime() - downEvent.getEventTime());
                            float velocityY = Math.abs(downEvent.getRawY() - event.getRawY()) / (event.getEventTime() - downEvent.getEventTime());
                            int distanceX = ViewUtils.pxToDp((int) Math.abs(downEvent.getRawX() - event.getRawX()));
                            int distanceY = ViewUtils.pxToDp((int) Math.abs(downEvent.getRawY() - event.getRawY()));
                            // Any one of the four measures exceeding its threshold counts; for
                            // example, a slow 200 dp drag passes the 125 dp threshold at
                            // sensitivity 50.
                            if (velocityX > velocityThreshold || distanceX > distanceThreshold || velocityY > velocityThreshold || distanceY > distanceThreshold) {
                                if (listener.get() != null) {
                                    boolean isUp = false;

                                    // swipe detected, determine the direction
                                    switch (direction) {
                                        case "left": {
                                            // Each side also requires the movement to lie mostly
                                            // along its axis; an unrecognised direction string
                                            // leaves isUp false and nothing is reported.
                                            isUp = downEvent.getRawX() > event.getRawX() && distanceX > distanceY;
                                            break;
                                        }
                                        case "right": {
                                            isUp = downEvent.getRawX() < event.getRawX() && distanceX > distanceY;
                                            break;
                                        }
                                        case "top": {
                                            isUp = downEvent.getRawY() > event.getRawY() && distanceX < distanceY;
                                            break;
                                        }
                                        case "bottom": {
                                            isUp = downEvent.getRawY() < event.getRawY() && distanceX < distanceY;
                                            break;
                                        }
                                        case "any_side": {
                                            isUp = true;
                                            break;
                                        }
                                    }

                                    if (isUp) {
                                        listener.get().onSwipe(MotionEvent.obtain(event));
                                    }
                                }
                            }
                        }
                        isSwiping = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public interface SwipeListener {
        void onSwipe(MotionEvent event);
    }
}
