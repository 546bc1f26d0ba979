/*
 * Detects a hold of a configured number of pointers for a configured time and calls the listener
 * once for each completed hold. Timing runs only on ACTION_MOVE events. isHolding and
 * lastTouchTime carry state between calls, and ACTION_UP or ACTION_CANCEL clears them.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.Calendar;

public class LongPressDetector {
    protected LongPressListener listener;
    private boolean isHolding;
    private final int requiredPressMs;
    private long lastTouchTime;
    private final int requiredPointers;
    public LongPressDetector(LongPressListener aListener) {
        this.listener = aListener;
        // The hold length and pointer count are read once here from AppInspector.
        this.requiredPressMs =  AppInspector.getInstance().getSessionTimeout();
        this.requiredPointers = AppInspector.getInstance().getPowerModeTaps();
    }

    public interface LongPressListener {
        public void onLongPress();
    }

    /**
     * Fires the listener once the required number of pointers
     * has been held down (while moving) for the required time.
     */
    public void dispatchTouch(MotionEvent ev) {
        try {
            int pointerCount = ev.getPointerCount();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE: {

                    // A hold starts only on a move with exactly requiredPointers pointers. Down
                    // and pointer-down events fall to default and start nothing.
                    if ((pointerCount == requiredPointers) && !isHolding) {
                        //finger press has started
                        isHolding = true;
                        lastTouchTime = Calendar.getInstance().getTimeInMillis();
                    }
                    // While holding, a move with a different pointer count restarts the clock but
                    // keeps isHolding set.
                    if ((pointerCount != requiredPointers) && isHolding) {
                        lastTouchTime = Calendar.getInstance().getTimeInMillis();
                    }
                    if ((pointerCount == requiredPointers) && isHolding) {
                        long delta = Calendar.getInstance().getTimeInMillis() - lastTouchTime;
                        // Example: requiredPressMs 2000 and a hold starting at t=0. A move at 1500
                        // waits. A move at 2100 fires once and clears the state, so the next fire
                        // needs a new hold.
                        if (delta >= requiredPressMs) {
                            // fire onLongPressEvent
                            lastTouchTime = 0L;
                            isHolding = false;
                            if (listener != null) {
                                listener.onLongPress();
                            }

                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    isHolding = false;
                    lastTouchTime = 0L;
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            AbbiLog.error("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
    }
}
