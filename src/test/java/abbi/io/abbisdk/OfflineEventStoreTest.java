package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/** Events that fail to send are kept, written encrypted to a file when the app goes to background, and resent as one batch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflineEventStoreTest {

    @Test
    public void failedEventsAreStoredEncryptedAndResentOnceLater() throws Exception {
        AtomicInteger fetched = new AtomicInteger();
        EventBus2.getInstance().register((key, data) -> fetched.incrementAndGet(), "walkme.sdk.DATA_FETCHED");
        AtomicInteger queued = new AtomicInteger();
        AbbiLog.enabled = true;
        AbbiLog.logListener = (priority, tag, line) -> { if (line.endsWith("added event of type: monitoring_view")) queued.incrementAndGet(); };
        StubServer server = TestSdk.serve("src/test/resources/core"); // no campaigns: the SDK decides nothing of its own
        TestSdk.idleUntil(() -> fetched.get() == 1); // the start's own resend trigger has passed
        File dir = new File(ABBI.getApp().getFilesDir(), "events");
        AbbiApi.startProxyGateway("http://127.0.0.1:1/"); // nothing listens: every send fails
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, new JSONObject().put("n", 1));
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, new JSONObject().put("n", 2));
        TestSdk.idleUntil(() -> queued.get() == 2); // both failures are in the queue before it is flushed
        EventTracker.getInstance().onAppBackground();
        TestSdk.idleUntil(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        String stored = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
        assertFalse(stored.contains("monitoring_view"));

        AbbiApi.startProxyGateway(server.baseUrl());
        int before = server.received("events").size();
        EventBus2.getInstance().post("walkme.sdk.DATA_FETCHED", null);
        TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> r.data() instanceof JSONArray) && dir.listFiles().length == 0);
        List<Received> batches = server.received("events").subList(before, server.received("events").size());
        batches.removeIf(r -> !(r.data() instanceof JSONArray));
        assertEquals(1, batches.size());
        JSONArray batch = (JSONArray) batches.get(0).data();
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < batch.length(); i++) {
            assertEquals("1", batch.getJSONObject(i).getString("offline"));
            sent.add(batch.getJSONObject(i).optString("type") + batch.getJSONObject(i).optString("n"));
        }
        sent.retainAll(List.of("monitoring_view1", "monitoring_view2", "app_entered_bg")); // only the events this test sent
        assertEquals(new HashSet<>(List.of("monitoring_view1", "monitoring_view2", "app_entered_bg")), sent);
    }
}
