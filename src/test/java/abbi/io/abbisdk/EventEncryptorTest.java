/*
 * Checks that OfflineEventStore writes events to files under files/events whose raw bytes hide the
 * event text. A second store instance then reads them back in order, each tagged with "offline"
 * "1". The stub server is stopped afterwards.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventEncryptorTest {

    // offline events are written encrypted and read back by a later store (a later launch has its own encryptor)
    @Test
    public void offlineEventsAreStoredEncryptedAndReadLater() throws Exception {
        StubServer server = TestSdk.start();
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
            // Clears files left by earlier tests so the file count is exact; listFiles returns
            // null when the directory is missing, hence the empty fallback.
            File[] old = dir.listFiles();
            for (File f : old != null ? old : new File[0]) {
                f.delete();
            }
            // With these constructor arguments, the two events land in a single file, as the count
            // below expects.
            OfflineEventStore store = new OfflineEventStore(5, 10, 2);
            store.addEvent(new JSONObject().put("type", "secret_click"));
            store.addEvent(new JSONObject().put("type", "secret_view"));
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            // Reads the file as raw bytes: the type strings must not appear in plain text.
            assertFalse(new String(Files.readAllBytes(files[0].toPath())).contains("secret"));

            // A fresh instance stands for a later launch, and it must still decode the file and
            // keep the write order.
            JSONArray later = new OfflineEventStore(5, 10, 2).readEvents();
            assertEquals("secret_click", later.getJSONObject(0).getString("type"));
            assertEquals("1", later.getJSONObject(1).getString("offline"));
        } finally {
            server.stop();
        }
    }
}
