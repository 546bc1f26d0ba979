/*
 * Drives the ABBI facade against a stub server and inspects the requests it receives. It covers
 * public versus private user attributes, goals and how they join later events, and campaign
 * triggers by key. The server is started once and shared through a static field; each test filters
 * the received "events" requests by their type parameter.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/** The ABBI facade (user attributes, goals, API triggers) and the events EventTracker sends for them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbbiTest {

    /**
     * An empty activity, started so that a trigger has a foreground activity to show a campaign
     * in.
     */
    public static class ScanActivity extends Activity {
    }

    private static StubServer server;

    @Before
    public void start() throws Exception {
        // Only the first test starts the SDK, registering a data-fetched listener before the start
        // and waiting for it. Later tests register AppInspector with the current application again
        // so that its activity lifecycle events reach the inspector.
        if (server == null) { // the looper's queue is dropped after each test: let the start's data-fetched news arrive now
            AtomicBoolean fetched = new AtomicBoolean();
            EventBus2.getInstance().register((key, data) -> fetched.set(true), "walkme.sdk.DATA_FETCHED");
            server = TestSdk.start();
            TestSdk.idleUntil(fetched::get);
        } else RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(AppInspector.getInstance());
    }

    private static List<Received> events(String type) {
        return server.received("events").stream().filter(r -> type.equals(r.param("type"))).collect(Collectors.toList());
    }

    @Test
    public void publicAttributesArePersistedAndSentAfterTheNextEventPrivateOnesStayInMemory() throws Exception {
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setUserAttributes(Collections.singletonMap("visits", 3));
        ABBI.setPrivateUserAttribute("pin", "1234");
        // Setting attributes alone sends nothing; they wait for the next tracked event.
        assertTrue(server.received("users").isEmpty());

        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, new JSONObject().put("view", "Scan"));
        // The pending public attributes go out in a users request alongside the next event.
        TestSdk.idleUntil(() -> !server.received("users").isEmpty() && !events("monitoring_view").isEmpty());
        assertEquals("Scan", events("monitoring_view").get(0).param("view"));
        JSONObject sent = new JSONObject(server.received("users").get(0).param("__attributes__"));
        assertEquals("gold", sent.getString("plan"));
        assertEquals(3, sent.getInt("visits"));
        // Private attributes are kept in memory only: they are not sent, and a fresh
        // UserAttributes does not reload them.
        assertFalse(sent.has("pin"));
        assertEquals("1234", UserData.getInstance().getUserAttributes().getAttributes().get("pin"));

        // A new instance reads the persisted attributes back from storage.
        UserAttributes reloaded = new UserAttributes();
        assertEquals("gold", reloaded.getAttribute("plan"));
        assertNull(reloaded.getAttribute("pin"));
        ABBI.getApp().getSharedPreferences("host", 0).edit().putString("tier", "b").commit();
        // Host app preferences are readable as "file name.key", here the "host" file's "tier".
        assertEquals("b", reloaded.getAttribute("host.tier"));

        // nothing pending: the next event sends no users request; a filtered event type is not sent at all
        AppInspector.getInstance().addCustomTags(Collections.singletonList("monitoring_element"));
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_ELEMENT, null);
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, null);
        TestSdk.idleUntil(() -> events("monitoring_view").size() == 2);
        // Still exactly one users request, because no attributes were pending for the later
        // events.
        assertEquals(1, server.received("users").size());
        assertTrue(events("monitoring_element").isEmpty());
    }

    @Test
    public void goalIsSentWithAttributesAndJoinsTheGoalsOfLaterEvents() throws Exception {
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("sum", "10");
        ABBI.sendGoal("Purchased", attrs, "API");
        TestSdk.idleUntil(() -> !events("goal").isEmpty());
        Received goal = events("goal").get(0);
        assertEquals("Purchased", goal.param("goal_id"));
        assertEquals("API", goal.param("trigger"));
        // Goal attributes travel in the goal event's __attributes__ JSON.
        assertEquals("10", new JSONObject(goal.param("__attributes__")).getString("sum"));

        EventTracker.getInstance().sendInteraction(EventTracker.ElementType.BUTTON, "scan_button", "android.widget.Button");
        TestSdk.idleUntil(() -> !events("interaction").isEmpty());
        Received interaction = events("interaction").get(0);
        // Once a goal is sent, later events carry it in their "goals" parameter.
        assertEquals("Purchased", interaction.param("goals"));
        assertEquals("BUTTON", interaction.param("element"));
        // The label is the CRC32 of the current view, then "@b@" for a button, then the CRC32 of
        // the element id. The action path starts with the label followed by a colon.
        String label = Crc32Hasher.hash(EventTracker.getInstance().getCurrentView()) + "@b@" + Crc32Hasher.hash("scan_button");
        assertEquals(label, interaction.param("label"));
        assertTrue(interaction.param("action_path").startsWith(label + ":"));
    }

    @Test
    public void triggerShowsTheCampaignWithThatKey() throws Exception {
        Robolectric.buildActivity(ScanActivity.class).setup();
        // An unknown key has no visible effect; the stub's data holds campaign 102 under the key
        // "tips".
        ABBI.trigger("no-such-key");
        ABBI.trigger("tips");
        TestSdk.idleUntil(() -> events("promo_imp").stream().anyMatch(r -> "102".equals(r.param("promotion_id"))));
        assertEquals(102, CampaignManager.getInstance().getCurrentPromotion().getPromotionId());
    }
}
