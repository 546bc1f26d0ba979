package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/** Events that fail to send are kept, written encrypted to a file when the app goes to background, when the queue is full or
 *  the SDK restarts, and resent as one batch a file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflineEventStoreTest {

    @Test
    public void failedEventsAreStoredEncryptedAndResentOnceLater() throws Exception {
        AtomicInteger fetched = new AtomicInteger();
        // DATA_FETCHED triggers the resend of stored files; its posts are counted.
        EventBus2.getInstance().register((key, data) -> fetched.incrementAndGet(), "walkme.sdk.DATA_FETCHED");
        AtomicInteger queued = new AtomicInteger();
        AtomicInteger deleted = new AtomicInteger();
        // Log lines are the only sign of queueing and file deletion, so logging is turned on and
        // read.
        AbbiLog.enabled = true;
        AbbiLog.logListener = (priority, tag, line) -> {
            if (line.endsWith("added event of type: monitoring_view")) queued.incrementAndGet();
            if (line.endsWith("deleted a file after reaching max size allowed")) deleted.incrementAndGet();
        };
        StubServer server = TestSdk.serve("src/test/resources/core"); // no campaigns: the SDK decides nothing of its own; 3 records a file
        // Waiting for the start's own fetch ensures the resend checked later is the one posted
        // below.
        TestSdk.idleUntil(() -> fetched.get() == 1); // the start's own resend trigger has passed
        File dir = new File(ABBI.getApp().getFilesDir(), "events");
        AbbiApi.startProxyGateway("http://127.0.0.1:1/"); // nothing listens: every send fails
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, new JSONObject().put("n", 1));
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, new JSONObject().put("n", 2));
        TestSdk.idleUntil(() -> queued.get() == 2); // both failures are in the queue before it is flushed
        EventTracker.getInstance().onAppBackground();
        // Going to background writes the queue to a single file.
        TestSdk.idleUntil(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        String stored = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
        // The event type is absent from the bytes, so the file is stored encrypted.
        assertFalse(stored.contains("monitoring_view"));

        AbbiApi.startProxyGateway(server.baseUrl());
        int before = server.received("events").size();
        EventBus2.getInstance().post("walkme.sdk.DATA_FETCHED", null);
        // Success needs both a JSON array batch at the server and the file deleted after it was
        // sent.
        TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> r.data() instanceof JSONArray) && dir.listFiles().length == 0);
        List<Received> batches = server.received("events").subList(before, server.received("events").size());
        // Single events arrive as objects; only resent files arrive as arrays.
        batches.removeIf(r -> !(r.data() instanceof JSONArray));
        assertEquals(1, batches.size());
        JSONArray batch = (JSONArray) batches.get(0).data();
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < batch.length(); i++) {
            assertEquals("1", batch.getJSONObject(i).getString("offline"));
            sent.add(batch.getJSONObject(i).optString("type") + batch.getJSONObject(i).optString("n"));
        }
        // app_entered_bg is the background event itself, which also failed and was stored.
        sent.retainAll(List.of("monitoring_view1", "monitoring_view2", "app_entered_bg")); // only the events this test sent
        assertEquals(new HashSet<>(List.of("monitoring_view1", "monitoring_view2", "app_entered_bg")), sent);

        // seven sends failing at once: two files of three written in the same second, one event left pending,
        // which a restart writes before it rebuilds the queue; the restart's fetch resends them all
        before = server.received("events").size();
        AbbiApi.startProxyGateway("http://127.0.0.1:1/");
        for (int n = 3; n <= 9; n++) {
            EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, new JSONObject().put("n", n));
        }
        // Two earlier events plus these seven make nine queued events.
        TestSdk.idleUntil(() -> queued.get() == 9);
        AbbiApi.startProxyGateway(server.baseUrl());
        ABBI.restartSdk(false);
        // Three fetches: the first start, the manual post and the restart.
        TestSdk.idleUntil(() -> fetched.get() == 3 && dir.listFiles().length == 0);
        sent.clear();
        for (Received r : server.received("events").subList(before, server.received("events").size())) {
            if (r.data() instanceof JSONArray) {
                JSONArray resent = (JSONArray) r.data();
                // A file holds at most three records, so no batch is larger.
                assertTrue(resent.length() <= 3);
                for (int i = 0; i < resent.length(); i++) sent.add(resent.getJSONObject(i).optString("type") + resent.getJSONObject(i).optString("n"));
            }
        }
        for (int n = 3; n <= 9; n++) assertTrue("monitoring_view" + n, sent.contains("monitoring_view" + n));

        // a limit of two files: two flushes keep both and delete nothing, a third deletes the oldest and keeps the two newest;
        // each round waits for the delete threads its flushes started
        OfflineEventStore store = new OfflineEventStore(5, 2, 1);
        deleted.set(0);
        // Deletes run on threads, so the check is repeated 20 times to catch ordering races.
        for (int round = 1; round <= 20; round++) {
            for (File f : dir.listFiles()) f.delete();
            // Threads are recorded before the adds, so only the threads those adds start are
            // joined.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            store.addEvent(new JSONObject().put("n", 1));
            store.addEvent(new JSONObject().put("n", 2));
            for (Thread t : Thread.getAllStackTraces().keySet()) if (!running.contains(t) && t.getName().startsWith("Thread-")) t.join();
            // The first two files of a round delete nothing; the count still equals the earlier
            // rounds' deletes.
            assertEquals(round - 1, deleted.get());
            File[] two = dir.listFiles();
            assertEquals(2, two.length);
            // File names are write times in ms; moving both a minute back keeps their order and
            // makes them older than the third file.
            for (File f : two) f.setLastModified(Long.parseLong(f.getName()) - 60000); // written a minute ago, in their order
            // The newer of the two must survive; the older is the one deleted.
            String second = String.valueOf(Math.max(Long.parseLong(two[0].getName()), Long.parseLong(two[1].getName())));
            store.addEvent(new JSONObject().put("n", 3));
            final int deletes = round;
            TestSdk.idleUntil(() -> deleted.get() == deletes);
            List<String> kept = List.of(dir.list());
            assertEquals(2, kept.size());
            assertTrue(kept.contains(second));
        }
    }
}
