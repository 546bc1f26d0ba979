/*
 * A lazily created singleton that passes touch events and an initialized flag to registered
 * TouchListener instances in the order they were added. addListener ignores a listener that is
 * already present, so each listener is called once per dispatch. Each dispatch loop sits inside a
 * single try, so an exception from one listener is logged and the remaining listeners miss that
 * event.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchEventDispatcher {
    public interface TouchListener {
        void onDispatchedTouchEvent(MotionEvent event);

        void onStateChanged(boolean initialized);
    }

    private static TouchEventDispatcher instance = null;
    private List<TouchListener> listeners = new ArrayList<>();

    private TouchEventDispatcher() {
    }

    public static TouchEventDispatcher getInstance() {
        if (instance == null) {
            instance = new TouchEventDispatcher();
        }
        return instance;
    }

    public void addListener(TouchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A listener that adds or removes listeners during this call can make the ArrayList iterator
     * throw ConcurrentModificationException; it is caught here and ends that dispatch.
     */
    public void dispatchTouch(MotionEvent event) {
        try {
            for (TouchListener l : listeners) {
                l.onDispatchedTouchEvent(event);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public void dispatchStateChange(boolean init) {
        try {
            for (TouchListener l : listeners) {
                l.onStateChanged(init);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public void removeListener(TouchListener listener) {
        try {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }
}
