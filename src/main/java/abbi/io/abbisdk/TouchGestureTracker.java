/*
 * Sorts a touch sequence into tap or drag using raw screen coordinates, and adjusts
 * PromotionRealtimeManager impression timing to match. A press resets the next impression
 * timestamp. Once a move passes the system touch slop, every later move delays the next impression
 * check. A release resets the timestamp again only if no drag happened. The moved flag is the only
 * state kept between events, and it is cleared on release.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureTracker {

    private boolean moved = false;
    private int touchSlop;
    private float downX;
    private float downY;

    TouchGestureTracker() {
        // The scaled slop is in pixels, so it can be compared directly with the raw pixel deltas
        // below.
        this.touchSlop = ViewConfiguration.get(ABBI.getContext()).getScaledTouchSlop();
    }

    private float deltaX(MotionEvent event) {
        return Math.abs(event.getRawX() - downX);
    }

    private float deltaY(MotionEvent event) {
        return Math.abs(event.getRawY() - downY);
    }

    void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                PromotionRealtimeManager.getInstance().resetNextImpressionTimestamp();
                break;
            case MotionEvent.ACTION_UP:
                if (moved)
                    moved = false;
                else
                    PromotionRealtimeManager.getInstance().resetNextImpressionTimestamp();
                break;
            case MotionEvent.ACTION_MOVE:
                if (moved) {
                    PromotionRealtimeManager.getInstance().delayNextImpressionCheck(2);
                    break;
                }

                // Each axis is compared with the slop on its own, not as a diagonal distance: with
                // a slop of 8, deltas of 6 and 6 (diagonal about 8.5) still do not count as a
                // drag.
                float deltaX = deltaX(event);
                float deltaY = deltaY(event);

                // a move beyond the touch slop counts as a drag
                if (deltaX > touchSlop || deltaY > touchSlop) {
                    moved = true;
                }
        }
    }
}
