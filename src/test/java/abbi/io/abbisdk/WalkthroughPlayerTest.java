package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WalkthroughPlayerTest {

    /** Starts the SDK as TestSdk does, on the engine's data (src/test/resources/engine). */
    static StubServer start() throws Exception {
        return start("src/test/resources/engine");
    }

    /** Starts the SDK on the given data and waits for its data-fetched news: then every listed campaign is loaded. */
    static StubServer start(String folder) throws Exception {
        AtomicBoolean fetched = new AtomicBoolean();
        // The listener is registered before serve starts, so a DATA_FETCHED sent while serve is
        // still running is not missed.
        EventBus2.getInstance().register((key, data) -> fetched.set(true), "walkme.sdk.DATA_FETCHED");
        StubServer server = TestSdk.serve(folder);
        TestSdk.idleUntil(fetched::get);
        return server;
    }

    /** As TestSdk.idleUntil, but moves the main looper's clock on, so that delayed steps run. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // There are at most 200 rounds. Each one moves the looper clock 500 ms and sleeps 50 ms of
        // real time so the server threads can answer. That covers up to 100 s of looper time in
        // about 10 s of wall time; if the condition still fails, the assert below fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<Received> events(StubServer server, String type) {
        return server.received("events").stream().filter(r -> type.equals(r.param("type"))).collect(Collectors.toList());
    }

    @Test
    public void splitWalkthroughSetsDataTakesTheYesBranchAndOpensItsConnectedCampaign() throws Exception {
        Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        StubServer server = start();
        ABBI.trigger("tour");
        // The two promo impressions are 301 and the connected 302. The three step impressions are
        // wm-data, split and connected.
        runUntil(() -> events(server, "promo_imp").size() >= 2 && events(server, "step_imp").size() >= 3);
        assertEquals("yes", UserData.getInstance().getUserAttributes().getAttributes().get("tour_seen"));
        // each event is sent on a thread of its own: compare by campaign and step, not by arrival
        assertEquals("{301=null, 302=301}", events(server, "promo_imp").stream()
                .collect(Collectors.toMap(r -> r.param("promotion_id"), r -> String.valueOf(r.param("triggering_campaign_id")), (a, b) -> a + "," + b, TreeMap::new)).toString());
        // The merge function joins a repeated step_idx with a comma instead of throwing, so a
        // duplicate shows up in the failing string. The TreeMap sorts keys as strings, so "10"
        // would sort before "2".
        assertEquals("{1=wm-data, 2=split, 3=connected}", events(server, "step_imp").stream()
                .collect(Collectors.toMap(r -> r.param("step_idx"), r -> r.param("content_type"), (a, b) -> a + "," + b, TreeMap::new)).toString());
    }
}
