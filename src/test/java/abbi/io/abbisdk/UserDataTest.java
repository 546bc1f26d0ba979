/*
 * Starts the SDK and sets an attribute as the anonymous user. It then sets user id u-1 through a
 * deep-link intent and checks that the attribute and the event uid carry over. Setting a second
 * id, u-2, is expected to cause another apps request with the new uid and to leave the attribute
 * unset.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

/** User id change: the first id keeps the anonymous user's data, a later one starts afresh with the new user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDataTest {

    /**
     * An empty activity whose only role is to receive, during setup, the VIEW intent carrying the
     * set_user_id link.
     */
    public static class LinkActivity extends Activity {
    }

    @Test
    public void firstUserIdAdoptsTheAnonymousUserLaterOneReloadsTheSdk() throws Exception {
        StubServer server = TestSdk.start();
        ABBI.setUserAttribute("plan", "gold");
        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.walkme.renvalin-core:///set_user_id/u-1"))).setup();
        assertEquals("u-1", Storage.getInstance().getUserId());
        assertEquals("gold", new UserAttributes().getAttribute("plan"));
        EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, null);
        // The monitoring event is sent in the background, so the wait looks for one that already
        // carries the new uid.
        TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> "monitoring_view".equals(r.param("type")) && "u-1".equals(r.param("uid"))));

        ABBI.setUserId("u-2");
        // The first apps request came from the start, so a second one marks the SDK's response to
        // u-2, and it must carry that uid.
        TestSdk.idleUntil(() -> server.received("apps").size() == 2);
        assertEquals("u-2", server.received("apps").get(1).param("uid"));
        assertEquals("u-2", UserData.getInstance().getAppUserId());
        assertNull(UserData.getInstance().getUserAttributes().getAttribute("plan"));
    }
}
