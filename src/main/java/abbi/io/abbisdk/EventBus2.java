/*
 * Listeners register for a set of keys, and post hands an event to each listener registered for
 * its key, in registration order because the map is a LinkedHashMap. Posting on the main thread
 * delivers before post returns. Posting from another thread only queues delivery, so the caller
 * cannot assume it has happened. Registration and removal are synchronized, while dispatch calls
 * listeners outside the lock.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** String-keyed publish/subscribe bus; listeners are called on the main thread. */
public class EventBus2 {

    public interface EventBusListener {
        void onBusEvent(String key, Bundle data);
    }

    private static EventBus2 instance;

    // listener -> keys it wants
    private final Map<EventBusListener, Set<String>> listeners = new LinkedHashMap<>();

    public static synchronized EventBus2 getInstance() {
        if (instance == null) {
            instance = new EventBus2();
        }
        return instance;
    }

    /**
     * Registering a known listener again adds the keys to its existing set. A null listener is
     * ignored, and a repeated key is stored once.
     */
    public synchronized void register(EventBusListener listener, String... keys) {
        if (listener == null) {
            return;
        }
        Set<String> current = listeners.get(listener);
        if (current == null) {
            current = new HashSet<>();
            listeners.put(listener, current);
        }
        for (String key : keys) {
            current.add(key);
        }
    }

    /**
     * Drops the listener together with every key it had.
     */
    public synchronized void unregister(EventBusListener listener) {
        listeners.remove(listener);
    }

    public void post(final String key, final Bundle data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(key, data);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatch(key, data);
                }
            });
        }
    }

    private void dispatch(String key, Bundle data) {
        // Targets are snapshotted under the lock, so listeners may register or unregister others
        // during delivery without disturbing this iteration.
        List<EventBusListener> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<EventBusListener, Set<String>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(key)) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (EventBusListener listener : targets) {
            synchronized (this) {
                if (!listeners.containsKey(listener)) {
                    continue; // unregistered by an earlier listener of this event
                }
            }
            listener.onBusEvent(key, data);
        }
    }
}
