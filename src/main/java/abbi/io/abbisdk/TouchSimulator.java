/*
 * Fakes a tap by dispatching DOWN, MOVE and UP events at one point in the view's coordinates. Each
 * event's time is 200 ms after its down time.
 */
package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class TouchSimulator {
    public static void simulateTap(View v,float x, float y){
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for(int action : actions){
            v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 200, action, x,y, 0));
        }
    }
}
