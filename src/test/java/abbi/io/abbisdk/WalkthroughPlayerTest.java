package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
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
        return start("src/test/resources/engine", 303);
    }

    static StubServer start(String folder, long loadedId) throws Exception {
        StubServer server = TestSdk.serve(folder);
        TestSdk.idleUntil(() -> PromotionManager2.getInstance().getPromoData() != null && PromotionManager2.getInstance().getPromotionById(loadedId) != null);
        return server;
    }

    /** As TestSdk.idleUntil, but moves the main looper's clock on, so that delayed steps run. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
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
        runUntil(() -> events(server, "promo_imp").size() >= 2);
        assertEquals("yes", UserData.getInstance().getUserAttributes().getAttributes().get("tour_seen"));
        assertEquals("301", events(server, "promo_imp").get(0).param("promotion_id"));
        Received imp = events(server, "promo_imp").get(1);
        assertEquals("302", imp.param("promotion_id"));
        assertEquals("301", imp.param("triggering_campaign_id"));
        TestSdk.idleUntil(() -> events(server, "step_imp").size() >= 3);
        assertEquals("[wm-data, split, connected]", events(server, "step_imp").stream().map(r -> r.param("content_type")).collect(Collectors.toList()).toString());
    }
}
