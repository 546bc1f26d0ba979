/*
 * One log history record holding a priority, a message and a millisecond timestamp. toString
 * renders the time in local day-month-year form and marks error entries.
 */
package abbi.io.abbisdk;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class LogEntry {

    private int priority;
    private String message;
    private long timestamp;

    public LogEntry(int type, String message, long time) {
        this.priority = type;
        this.message = message;
        this.timestamp = time;
    }

    @Override
    public String toString() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        String dateStr = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
        // Non-error entries get an empty marker, leaving two spaces between the colon and the
        // message.
        return String.format("%s : %s %s", dateStr, priority == Log.ERROR ? "ERROR:" : "", message);
    }

}
