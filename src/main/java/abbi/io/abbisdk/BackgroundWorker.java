/*
 * Runs posted tasks in order on one named background thread with its own message loop. If the
 * thread has died, post starts a new thread and handler before sending the task.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundWorker {
    private HandlerThread thread;
    private Handler handler;
    private final String threadName;

    public BackgroundWorker(String threadName) {
        this.threadName = threadName;
        createThread();
    }

    private void createThread() {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void stop() {
        if (thread != null) {
            // quitSafely lets messages that are already due finish first. It only exists above
            // this API level, so older devices fall back to quit, which drops pending messages.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                thread.quitSafely();
            } else {
                thread.quit();
            }
        }
    }

    public void post(Runnable runnable) {
        if (thread != null) {
            if (!thread.isAlive()) {
                AbbiLog.warn("HandlerThread of '%s' was dead. recreating.", threadName);
                createThread();
            }
            handler.post(runnable);
        }
    }
}
