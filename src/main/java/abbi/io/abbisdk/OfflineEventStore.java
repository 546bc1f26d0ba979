/*
 * Buffers events in memory while offline and saves them as encrypted JSON files, each named by a
 * UTC millisecond timestamp, under the app's files directory. addEvent tags each event and flushes
 * the buffer to a new file once it holds maxEventCount entries; before writing, flushEvents drops
 * the oldest file if maxFileCount is already reached. readEvents decrypts the oldest file without
 * removing it, and deleteOldestFile removes it. Construction either wipes all files, when a limit
 * is zero, or prunes files older than maxAgeDays, both on background threads.
 */
package abbi.io.abbisdk;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventStore {
  public static final String PREFS_NAME = "io.abbi.abbisdk.events"; // legacy prefs file, migrated by Storage

  /**
   * Shared by every instance and changed by setTime both in isOlderThanMaxAge, which runs on a
   * background thread, and in flushEvents.
   */
  private static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  /**
   * Computed at class load, so ABBI.getApp() must already return the application when this class
   * is first used.
   */
  private static final String eventsDir = ABBI.getApp().getApplicationContext().getFilesDir().toString() + "/events";
  private EventEncryptor crypto = new EventEncryptor(ABBI.getApp().getApplicationContext());
  private ArrayList<JSONObject> pendingEvents = new ArrayList<>();
  private int maxAgeDays;
  private int maxFileCount;
  private int maxEventCount;
  private boolean disabled;

  public OfflineEventStore(int maxAgeDays, int maxFileCount, int maxEventCount) {
    this.maxAgeDays = maxAgeDays;
    this.maxFileCount = maxFileCount;
    this.maxEventCount = maxEventCount;
    // A zero file or event limit disables the store: addEvent then ignores events, and existing
    // files are deleted.
    if (this.maxFileCount == 0 || this.maxEventCount == 0) {
      // feature flag case
      deleteAllFiles();
      disabled = true;
    } else {
      deleteExpiredFiles();
    }
  }

  private void writeToFile(String file, String data) {
    BufferedWriter writer;

    try {
      writer = new BufferedWriter(new FileWriter(file));

      writer.write(data);
      // The buffer is cleared only after the write call succeeds; an IOException from the writer
      // leaves the events pending for the next flush.
      pendingEvents = new ArrayList<>();
      writer.close();
      AbbiLog.info("Offline - flushed events to file successfully");
    } catch (IOException e) {
      AbbiLog.error("Couldn't write events to file: " + e.getLocalizedMessage());
    }
  }

  private boolean isOlderThanMaxAge(File file) {
    Date fileDate = new Date(file.lastModified());
    UTC_CALENDAR.setTime(new Date());
    // Both dates become whole days since the epoch, so age counts UTC day boundaries crossed: with
    // maxAgeDays 7, a file from 8 calendar days earlier is expired and one from 7 days earlier is
    // kept.
    int curDate = (int) (UTC_CALENDAR.getTime().getTime() / (24 * 60 * 60 * 1000));
    int fileDateNum = (int) (fileDate.getTime() / (24 * 60 * 60 * 1000));
    int diffDays = curDate - fileDateNum;
    return diffDays > maxAgeDays;
  }

  private void deleteAllFiles() {
    new Thread(new Runnable() {
      public void run() {
        try {
          AbbiLog.info("Offline - feature flag - delete all files");
          File[] files = listEventFiles();
          if (files != null && files.length != 0) {
            for (File f : files) {
              f.delete();
            }
          }
        } catch (Exception e) {
          AbbiLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    }).start();
  }

  private void deleteExpiredFiles() {
    new Thread(new Runnable() {
      public void run() {
        try {
          File[] files = listEventFiles();
          if (files != null && files.length != 0) {
            for (File f : files) {
              boolean isExpired = isOlderThanMaxAge(f);
              if (isExpired) {
                f.delete();
                AbbiLog.info("Offline - deleted a file older than max days allowed");
              }
            }
          }
        } catch (Exception e) {
          AbbiLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    }).start();
  }

  private String pendingEventsToJson() {
    JSONArray json = new JSONArray(pendingEvents);
    return !(json instanceof JSONArray) ? json.toString() : JSONArrayInstrumentation.toString((JSONArray) json);
  }

  private File[] listEventFiles() {
    File dir = new File(eventsDir);
    // Returns null for a missing or empty directory; otherwise the files are sorted oldest first
    // by modification time, which is why callers treat index 0 as the oldest.
    File[] files = dir.listFiles();
    if (files == null || files.length == 0) {
      return null;
    } else {
      Arrays.sort(files, new Comparator() {
        public int compareFiles(File lhs, File rhs) {
          return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
        }

        public int compare(Object lhs, Object rhs) {
          return this.compareFiles((File) lhs, (File) rhs);
        }
      });
      return files;
    }
  }

  /**
   * The check runs on the calling thread, but the deletion itself runs on a new thread, so it may
   * finish after the new file is written.
   */
  private synchronized void deleteOldestFileIfFull() {
    final boolean full = isFileLimitReached(); // counted before the new file is written
    new Thread(new Runnable() {
      public void run() {
        try {
          if (full) {
            listEventFiles()[0].delete();
            AbbiLog.info("Offline - deleted a file after reaching max size allowed");
          }
        } catch (Exception e) {
          AbbiLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    }).start();

  }

  private boolean isFileLimitReached() {
    File[] files = listEventFiles();
    // With maxFileCount 3 and three files present this is true, so one file is deleted before the
    // fourth is written.
    return files != null && files.length >= this.maxFileCount;
  }

  public synchronized void flushEvents() {
    // Nothing is written for an empty buffer, so no empty files are created.
    if (!pendingEvents.isEmpty()) {
      deleteOldestFileIfFull();
      try {
        new File(eventsDir).mkdirs();
        UTC_CALENDAR.setTime(new Date());
        long time = UTC_CALENDAR.getTimeInMillis();
        while (new File(eventsDir + "/" + time).exists()) time++; // two flushes in one millisecond: the next free name
        String timestamp = Long.toString(time);
        String json = pendingEventsToJson();
        String encrypted = crypto.encrypt(json);
        writeToFile(eventsDir + "/" + timestamp, encrypted);
      } catch (JSONException e) {
        AbbiLog.error("Couldn't create events directory: " + e.getLocalizedMessage());
      } catch (Exception e) {
        AbbiLog.error("Couldn't encrypt events file: " + e.getLocalizedMessage());
      }
    }
  }

  public synchronized void addEvent(JSONObject json) {
    try {

      if (!disabled) {
        json.put("offline", "1");
        pendingEvents.add(json);
        AbbiLog.info("Offline - added event of type: " + json.optString("type"));

        // Only exact equality triggers the flush; a successful flush empties the buffer, so
        // counting restarts from zero.
        if (pendingEvents.size() == maxEventCount) {
          flushEvents();
        }
      }
    } catch (JSONException e) {
      AbbiLog.error("Could not add offline event: " + e.getLocalizedMessage());
    }
  }


  public JSONArray readEvents() {
    try {
      File[] files = listEventFiles();
      if (files == null || files.length == 0) {
        return null;
      }
      File file = files[0];
      String filename = file.getName();
      // The whole file is read in one call into a buffer sized from its length, then decrypted and
      // parsed as a JSON array.
      byte[] eventsToEncrypt = new byte[(int) file.length()];
      FileInputStream fis = new FileInputStream(eventsDir + "/" + filename);
      fis.read(eventsToEncrypt);
      String cipher = new String(eventsToEncrypt);
      String decrypted = crypto.decrypt(cipher);
      return JSONArrayInstrumentation.init(decrypted);
    } catch (IOException | JSONException e) {
      AbbiLog.error("Couldn't read events from file: " + e.getLocalizedMessage());
    } catch (Exception e) {
      AbbiLog.error("Couldn't decrypt events file: " + e.getLocalizedMessage());
    }
    // Null covers both the case of no stored files and any read, decrypt or parse failure.
    return null;
  }

  public void deleteOldestFile() {

    new Thread(new Runnable() {
      public void run() {
        try {
          File[] files = listEventFiles();
          if (files != null && files.length != 0) {
            files[0].delete();
          }
        } catch (Exception e) {
          AbbiLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    }).run();

  }
}
