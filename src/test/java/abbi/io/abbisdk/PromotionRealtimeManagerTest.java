/*
 * Tests static campaign order within a session. The test writes a data folder with three static
 * campaigns built from campaign 302's content, each with its own priority and in-session
 * impression limit, and caps static impressions per session at 3. Each round waits for the next
 * impression, answers it with "ok" and runs a decision. The expected order is 402 (priority 5,
 * limit 1), then 401 twice (priority 3, limit 2); the session cap of 3 is reached before 403
 * (priority 1) is shown.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PromotionRealtimeManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates any missing parent folders so names such as campaigns/401.json can be written.
     */
    private void write(String name, JSONObject json) throws Exception {
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.toString().getBytes());
    }

    private void staticCampaign(long id, int priority, int inSession) throws Exception {
        JSONObject content = new JSONObject(new String(Files.readAllBytes(new File("src/test/resources/engine/campaigns/302.json").toPath()))).getJSONObject("content");
        // inSession with type impressions and the given interval is the per-session limit for this
        // campaign.
        write("campaigns/" + id + ".json", new JSONObject().put("_id", id).put("enabled", true).put("cap", -1).put("priority", priority).put("trigger", 1)
                .put("frequency", new JSONObject().put("inSession", new JSONObject().put("type", "impressions").put("interval", inSession))).put("content", content));
    }

    @Test
    public void staticCampaignsGoByPriorityWithinInSessionAndSessionCaps() throws Exception {
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(new File("src/test/resources/engine/apps.json").toPath())));
        apps.getJSONObject("__ctx__").getJSONObject("caps").put("max_session_static_imps", 3);
        write("apps.json", apps);
        staticCampaign(401, 3, 2);
        staticCampaign(402, 5, 1);
        staticCampaign(403, 1, 1);
        Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        StubServer server = WalkthroughPlayerTest.start(folder.getRoot().getPath());
        for (int shown = 1; shown <= 3; shown++) {
            final int count = shown;
            TestSdk.idleUntil(() -> CampaignManagerTest.events(server, "promo_imp").size() == count);
            TestSdk.idleUntil(() -> CampaignManager.getInstance().isPromotionShowing());
            // Finishing the current campaign with "ok" frees the screen for the next decision.
            CampaignManager.getInstance().onPromotionFinished(CampaignManager.getInstance().getCurrentPromotion(), "abbi://ok", 1);
            CampaignManagerTest.decide();
        }
        // One more decision after the third impression must add nothing, since the session cap of
        // 3 is used up.
        CampaignManagerTest.decide();
        assertEquals("[402, 401, 401]", CampaignManagerTest.events(server, "promo_imp").stream().map(r -> r.param("promotion_id")).collect(Collectors.toList()).toString());
    }
}
