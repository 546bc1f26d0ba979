/*
 * A static logging facade. The level methods all feed one private routine, which does nothing
 * unless enabled is true. That routine tags each message with the calling class and method, taken
 * from the stack, and writes it to Android's log. It then notifies an optional listener and
 * appends a timestamped entry to a shared history store, which can be exported as a file or
 * cleared. Any exception raised while logging is caught and reported as an error line.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.io.File;

public class AbbiLog {

    public interface LogListener {
        void onLog(int priority, String tag, String msg);
    }

    /**
     * Optional callback; while null, messages only go to the Android log and the history.
     */
    public static LogListener logListener;

    /**
     * Starts false, so nothing is logged or printed until a caller sets it.
     */
    public static boolean enabled = false;

    private static LogStorage history = new LogStorage();

    private static void log(int priority, String msg, Object... args) {
        String tag = "GuideKit: ";
        try {
            if (enabled) {
                String line;
                // With no frames beyond the stack-walking calls themselves, no caller can be
                // named, so a placeholder method name is used.
                if (Thread.currentThread().getStackTrace().length <= 2) {
                    line = String.format("noMethodFound() %s", msg);
                } else {
                    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                    // Starting at 2 skips the frames of getStackTrace itself; the loop then skips
                    // any frames belonging to this class, such as log and the level method.
                    int index = 2;
                    StackTraceElement actualElement = null;
                    // first frame outside this class is the caller
                    while (index < elements.length && actualElement == null) {
                        actualElement = (!elements[index].getClassName().equals(AbbiLog.class.getCanonicalName())) ? elements[index] : null;
                        index++;
                    }
                    if (actualElement != null) {
                        tag += actualElement.getClassName();

                        line = String.format("%s(): %s", actualElement.getMethodName(), msg);
                    } else {
                        // If every remaining frame belongs to this class, the message is dropped.
                        return;
                    }
                }
                // Format specifiers in msg are only applied when args are given, e.g. debug("count
                // %d", 3) from onCreate prints "onCreate(): count 3".
                if (args.length > 0) {
                    Log.println(priority, tag, String.format(line, args));
                } else {
                    Log.println(priority, tag, line);
                }
                if (logListener != null) {
                    // The listener receives the line before argument substitution.
                    logListener.onLog(priority, tag, line);
                }
                // The stored text joins the tag and the formatted line, stamped with the current
                // wall-clock time.
                history.add(new LogEntry(priority, tag + ": " + (args.length > 0 ? String.format(line, args) : line), System.currentTimeMillis()));
            }
        } catch (Exception e) {
            // Mismatched format arguments end up here and are logged under the base tag with the
            // raw message.
            Log.e("GuideKit: ", "Failed to show log.\n"
                    + "priority: " + priority + ".\n"
                    + "msg: " + msg + ".\n"
                    + "error: " + e.getMessage());
        }
    }

    /**
     * Prints the stack trace only while enabled; it is not added to the history.
     */
    public static void logException(Exception exc) {
        if (enabled) {
            exc.printStackTrace();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void verbose(String msg, Object... args) {
        log(Log.VERBOSE, msg, args);
    }

    public static void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }


    public static void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void warn(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public static void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    public static File getLogFile() {
        return history.getLogFile();
    }

    public static void clearHistory() {
        history.clear();
    }

    public static void logThrowable(Throwable thr) {
        if (enabled) {
            thr.printStackTrace();
        }
    }
}
