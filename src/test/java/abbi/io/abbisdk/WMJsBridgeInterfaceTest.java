/*
 * Feeds the web-view bridge JSON messages of the kind a page script posts, each naming a handler
 * and optional data. A screen change must reach the event tracker as a view transition whose
 * target is the native screen name, a www marker and the URL-encoded page address with its query
 * removed, and unloading the bridge returns the tracker to the native screen. App data must land
 * only in the user attributes the served configuration binds, each on its public or private side,
 * while unbound keys are dropped.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.stubserver.StubServer;

/** The web-view bridge's native side, fed the messages its scripts post: web screen changes and app data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WMJsBridgeInterfaceTest {

    @Test
    public void webScreenChangesAreTrackedAndAppDataBecomesUserAttributes() throws Exception {
        StubServer server = TestSdk.serve("src/test/resources/core"); // bindings APP_PUBLIC(plan), APP_PRIVATE(pin)
        // The attribute bindings come from the served configuration, so the test waits until it is
        // loaded.
        TestSdk.idleUntil(() -> AppInspector.getInstance().getConfig() != null);

        WMJsBridgeInterface bridge = new WMJsBridgeInterface(new WebView(RuntimeEnvironment.getApplication()));
        // Registering the tracker as a screen listener is what turns the bridge's screen changes
        // into tracked transitions.
        bridge.addScreenListener(EventTracker.getInstance());
        EventTracker.getInstance().setPreviewEnabled(true); // a web view is on screen
        String screen = EventTracker.getInstance().getCurrentView();
        bridge.handleMessage(new JSONObject().put("handler", "onScreenChange").put("data", "https://shop.example/cart?id=3"));
        String web = screen + "|www|" + URLEncoder.encode("https://shop.example/cart", "utf-8");
        // Events are sent off the test thread, so the looper is idled until the server has
        // recorded the matching transition.
        TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> "view_transition".equals(r.param("type")) && web.equals(r.param("to_view"))));
        bridge.handleMessage(new JSONObject().put("handler", "onBridgeUnloaded"));
        assertEquals(screen, EventTracker.getInstance().getCurrentView());

        // The data is JSON text inside a string, not a nested object.
        bridge.handleMessage(new JSONObject().put("handler", "onAppDataLoaded").put("data", "{\"Plan\":\"gold\",\"pin\":\"1234\",\"other\":\"x\"}"));
        UserAttributes attrs = UserData.getInstance().getUserAttributes();
        assertEquals("gold", attrs.getPublicAttributes().get("Plan"));
        assertEquals("1234", attrs.getPrivateAttributes().get("pin"));
        // "other" has no binding, so it is absent from every attribute map, and "pin" appears only
        // among the private ones.
        assertFalse(attrs.getAttributes().containsKey("other"));
        assertFalse(attrs.getPublicAttributes().containsKey("pin"));
    }
}
