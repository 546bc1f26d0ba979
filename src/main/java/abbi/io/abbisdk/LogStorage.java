/*
 * Keeps at most the newest 1000 log entries in a deque; add drops the oldest once it is full.
 * getLogFile copies the entries under the lock and writes them outside it, one per line, to a new
 * temporary file, so logging is not blocked by file I/O. It returns null if writing fails.
 */
package abbi.io.abbisdk;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** The last log lines in memory, written to a temporary file for upload. */
public class LogStorage {

    private static final int MAX_ENTRIES = 1000;

    private final ArrayDeque<LogEntry> entries = new ArrayDeque<>();

    public synchronized void add(LogEntry entry) {
        if (entries.size() >= MAX_ENTRIES) {
            entries.pollFirst();
        }
        entries.addLast(entry);
    }

    public File getLogFile() {
        List<LogEntry> copy;
        synchronized (this) {
            copy = new ArrayList<>(entries);
        }
        try {
            File file = File.createTempFile("abbi_log", ".txt");
            try (Writer writer = new FileWriter(file)) {
                for (LogEntry entry : copy) {
                    writer.write(entry.toString());
                    writer.write("\n");
                }
            }
            return file;
        } catch (Exception e) {
            android.util.Log.e("GuideKit: ", "Failed to write the log file: " + e.getMessage());
            return null;
        }
    }

    public synchronized void clear() {
        entries.clear();
    }
}
