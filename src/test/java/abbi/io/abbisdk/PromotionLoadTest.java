/*
 * Loads many campaigns across repeated SDK starts. The test copies the engine fixtures into a
 * temporary folder with promo caching turned on, writes campaigns 501 to 530 that share campaign
 * 304's content, with no content for 530, and serves the folder. Over ten restarts, with the
 * restartSdk flag alternating, each start must post exactly one DATA_FETCHED event and leave 29
 * static promotions.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PromotionLoadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyStartOfManyCampaignsCompletesFromTheServerAndFromTheCache() throws Exception {
        Path data = folder.getRoot().toPath();
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/engine/apps.json"))));
        // Turns promo caching on in the served app context so that some restarts can be served
        // from the cache.
        apps.getJSONObject("__ctx__").getJSONObject("app").put("disable_promo_caching", false);
        Files.write(data.resolve("apps.json"), apps.toString().getBytes());
        Files.copy(Paths.get("src/test/resources/engine/promotions.json"), data.resolve("promotions.json"));
        Files.createDirectory(data.resolve("campaigns"));
        JSONObject content = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/engine/campaigns/304.json")))).getJSONObject("content");
        for (long id = 501; id <= 530; id++) {
            JSONObject c = new JSONObject().put("_id", id).put("enabled", true).put("cap", -1).put("trigger", 1);
            if (id < 530) c.put("content", content); // 530's content never comes, so the cache has none of it
            Files.write(data.resolve("campaigns/" + id + ".json"), c.toString().getBytes());
        }
        AtomicInteger fetched = new AtomicInteger();
        // Counts DATA_FETCHED events; each start is expected to post exactly one.
        EventBus2.getInstance().register((key, bundle) -> fetched.incrementAndGet(), "walkme.sdk.DATA_FETCHED");
        TestSdk.serve(data.toString());
        for (int start = 1; start <= 10; start++) {
            final int count = start;
            TestSdk.idleUntil(() -> fetched.get() >= count);
            // Waiting for at least count events and then asserting equality catches a start that
            // posts twice.
            assertEquals(count, fetched.get());
            // 501 to 529 have content and make 29; 530, which has none, is never among the static
            // promotions.
            assertEquals(29, PromotionManager2.getInstance().getPromoData().getStaticPromotions().size());
            // The flag is true on the odd starts 1, 3, 5, 7 and 9 and false on the even ones.
            ABBI.restartSdk(start % 2 == 1); // every other start from the cache
        }
    }
}
