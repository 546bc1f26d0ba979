/*
 * Tests which campaigns PromotionManager loads. The test seeds Storage with CTA statuses,
 * impressions and session counts for ids 202 to 209, builds a list of campaigns with caps,
 * between-session frequency rules and enabled flags, and constructs a PromotionManager from that
 * list with the server's __ctx__. A campaign counts as loaded when the stub server received a
 * request for its own id, and only 201, 206, 208 and 210 should get one.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PromotionManagerTest {

    /**
     * Builds a minimal enabled campaign with the given cap; when betweenType is given, it adds a
     * betweenSessions rule with an interval of 1 in that unit.
     */
    private static JSONObject campaign(long id, int cap, String betweenType) throws Exception {
        JSONObject c = new JSONObject().put("_id", id).put("enabled", true).put("cap", cap).put("trigger", 1).put("revision_id", "1");
        if (betweenType != null) c.put("frequency", new JSONObject().put("betweenSessions", new JSONObject().put("interval", 1).put("type", betweenType)));
        return c;
    }

    @Test
    public void frequencyRulesCapsAndNeverMaybeDecideWhichCampaignsAreLoaded() throws Exception {
        StubServer server = TestSdk.start();
        Storage storage = Storage.getInstance();
        storage.updatePromotionStatus(202L, "abbi://never");
        storage.updatePromotionStatus(203L, "abbi://maybe");
        storage.updatePromotionStatus(204L, "abbi://ok");
        // One recorded impression reaches campaign 204's cap of 1.
        storage.recordImpression(204L);
        storage.updatePromotionStatus(205L, "abbi://ok");
        storage.updatePromotionStatus(206L, "abbi://close");
        // Two session increments after the earlier statuses put 206's close two sessions back,
        // past its interval of one session.
        storage.incrementSessionCounters();
        storage.incrementSessionCounters();
        storage.updatePromotionStatus(208L, "abbi://maybe");
        // Moves 208's "maybe" status one second into the past; the test expects that to end its
        // waiting period.
        storage.getPromotionStatuses().get(208L).setTime(System.currentTimeMillis() - 1000);
        storage.updatePromotionStatus(209L, "abbi://close");
        // 209's close and impression are recorded after the session increments, so they fall in
        // the current session and week.
        storage.recordImpression(209L);
        JSONArray list = new JSONArray()
                .put(campaign(201, 1, null))               // never shown: loaded
                .put(campaign(202, -1, null))              // "never" tapped
                .put(campaign(203, -1, null))              // "maybe" tapped, period not over
                .put(campaign(204, 1, null))               // lifetime cap reached
                .put(campaign(205, -1, "days"))            // shown today, once a day
                .put(campaign(206, -1, "sessions"))        // two sessions since: loaded
                .put(campaign(207, -1, null).put("enabled", false))
                .put(campaign(208, 2, null))               // "maybe" period over: loaded
                .put(campaign(209, 3, "weeks"))            // shown this week
                .put(campaign(210, 1, null).put("enabled", false).put("key", "k")); // API key: always loaded
        // The manager reads the app context from "__ctx__" and the campaign list from "*".
        JSONObject data = new JSONObject().put("__ctx__", new JSONObject(server.received("promotions").get(0).response).getJSONObject("__ctx__")).put("*", list);
        new PromotionManager(data, false);
        // Waits for 210's request and for three requests under promotions/20, the number that 201,
        // 206 and 208 make.
        server.await("promotions/210", 1, 5000);
        server.await("promotions/20", 3, 5000);
        List<String> fetched = new ArrayList<>();
        for (long id = 201; id <= 210; id++) if (!server.received("promotions/" + id).isEmpty()) fetched.add(String.valueOf(id));
        assertEquals("[201, 206, 208, 210]", fetched.toString());
    }
}
