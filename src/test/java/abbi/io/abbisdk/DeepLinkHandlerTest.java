/*
 * Opens an activity with ACTION_VIEW intents whose data is a deep link and checks the SDK's
 * reaction on the stub server and in user data. The link's host part must carry this app's key;
 * the path names the command and the query string holds its arguments. Restarting the same
 * activity must not run its link a second time.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/** Deep links com.walkme.<app key>:///<command>/... opened by an activity run their commands once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeepLinkHandlerTest {

    public static class LinkActivity extends Activity {
    }

    private static StubServer server;

    /**
     * Creates, starts and resumes a new activity for each link, so each call is a fresh intent.
     */
    private static ActivityController<LinkActivity> open(String link) {
        return Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    private static List<Received> events(String type) {
        return server.received("events").stream().filter(r -> type.equals(r.param("type"))).collect(Collectors.toList());
    }

    @Test
    public void deepLinksRunTheirCommandsOncePerIntent() throws Exception {
        server = TestSdk.start();
        // send_goal takes the goal id from the path and its query parameters as attributes,
        // reported as a goal with trigger API.
        ActivityController<LinkActivity> goal = open("com.walkme.renvalin-core:///send_goal/Purchased?sum=10");
        TestSdk.idleUntil(() -> !events("goal").isEmpty());
        assertEquals("Purchased", events("goal").get(0).param("goal_id"));
        assertEquals("API", events("goal").get(0).param("trigger"));
        assertEquals("10", new JSONObject(events("goal").get(0).param("__attributes__")).getString("sum"));
        goal.pause().stop().start().resume();

        open("com.walkme.renvalin-core:///set_user_attribute?plan=gold");
        open("com.walkme.renvalin-core:///set_private_user_attribute?pin=1234");
        // A link with another app's key is ignored, so plan stays gold.
        open("com.walkme.other-app:///set_user_attribute?plan=silver");
        assertEquals("gold", UserData.getInstance().getUserAttributes().getPublicAttributes().get("plan"));
        assertEquals("1234", UserData.getInstance().getUserAttributes().getPrivateAttributes().get("pin"));
        // A private attribute is kept apart from the public ones.
        assertFalse(UserData.getInstance().getUserAttributes().getPublicAttributes().containsKey("pin"));

        // The x parameter is opened first as an activity of its own, then the campaign named in
        // the path, 102, is shown.
        open("com.walkme.renvalin-core:///trigger_campaign/tips?x=core://scan"); // the app's own link opens first
        assertEquals("core://scan", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        TestSdk.idleUntil(() -> events("promo_imp").stream().anyMatch(r -> "102".equals(r.param("promotion_id"))));
        assertEquals(1, events("goal").size());

        // A restart makes the SDK request its app definition again, so "apps" is received a second
        // time.
        open("com.walkme.renvalin-core:///restart_sdk");
        TestSdk.idleUntil(() -> server.received("apps").size() == 2);
    }
}
