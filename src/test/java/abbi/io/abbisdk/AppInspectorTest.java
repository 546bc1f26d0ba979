/*
 * Robolectric tests that start the SDK against a stub server once and check what it reports as
 * activities move through their lifecycle and as a crash reaches the default uncaught exception
 * handler. The server and the recorded crash sit in static fields shared by both tests, so the
 * first setUp does the one-time start and later ones only reconnect the inspector to the fresh
 * Application. Each check waits with TestSdk.idleUntil until the expected request has reached the
 * server, then reads its parameters.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/** Lifecycle inspection, screen tracking and the crash handler (the app definition turns error handling on). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppInspectorTest {

    /**
     * Declares no behaviour of its own; its simple class name is the screen name expected in the
     * from_view and to_view parameters.
     */
    public static class ScanActivity extends Activity {
    }

    /**
     * Set by the first setUp and reused by every later test, so it doubles as the flag that the
     * SDK is already running.
     */
    private static StubServer server;
    /**
     * Holds the throwable that reached the handler installed before the SDK starts, which lets the
     * crash test check that the SDK passes crashes on.
     */
    private static final AtomicReference<Throwable> appHandlerGot = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        // Without re-registering, the new Application would send no lifecycle callbacks to the
        // inspector and no background or foreground events would appear.
        if (server != null) { // each test has an Application of its own
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(AppInspector.getInstance());
            return;
        }
        // Installed before the SDK starts, so it is the default handler already in place when the
        // SDK sets up its crash handling.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> appHandlerGot.set(e));
        server = TestSdk.serve("src/test/resources/core");
        // Waiting for session_started keeps the first session's startup requests from mixing with
        // the events the tests count.
        TestSdk.idleUntil(() -> !events("session_started").isEmpty());
    }

    /**
     * Filters everything the server has received on "events" by the type parameter; the list grows
     * over time and keeps arrival order, so index 0 is the first such event.
     */
    private static List<Received> events(String type) {
        return server.received("events").stream().filter(r -> type.equals(r.param("type"))).collect(Collectors.toList());
    }

    @Test
    public void backgroundAndForegroundSendEventsWithNewSessionAndScreenNames() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        TestSdk.idleUntil(() -> events("view_transition").stream().anyMatch(r -> "ScanActivity".equals(r.param("to_view"))));

        // Stopping the only started activity is what sends the app to the background.
        controller.pause().stop();
        TestSdk.idleUntil(() -> !events("app_entered_bg").isEmpty());
        String bgSession = events("app_entered_bg").get(0).param("session_id");
        controller.restart().resume();
        TestSdk.idleUntil(() -> !events("app_entered_fg").isEmpty());
        // Coming back to the foreground starts a new session, so its session_id must differ from
        // the one reported on leaving.
        assertNotEquals(bgSession, events("app_entered_fg").get(0).param("session_id"));
        assertEquals(1, events("app_entered_bg").size());

        // The second activity starts before the first stops, so one activity is always started and
        // no background event is sent in between; only when both have stopped does the count reach
        // 2.
        controller.pause(); // it opens a second one of its class
        ActivityController<ScanActivity> second = Robolectric.buildActivity(ScanActivity.class).setup();
        controller.stop();
        second.pause().stop();
        TestSdk.idleUntil(() -> events("app_entered_bg").size() == 2);
        second.restart().resume();

        // The view name set through the API is reported as a transition whose from_view is still
        // the activity's screen name.
        EventTracker.getInstance().setCurrentView("Checkout");
        TestSdk.idleUntil(() -> events("view_transition").stream().anyMatch(r -> "Checkout".equals(r.param("to_view"))
                && "ScanActivity".equals(r.param("from_view"))));
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedToTheAppsHandler() throws Exception {
        IllegalStateException crash = new IllegalStateException("boom");
        // Calls whatever default handler is installed, which is now the SDK's, on a thread of its
        // own as a real crash would.
        Thread thread = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash));
        thread.start();
        // Checks identity, not equality, so the app's handler must receive the very exception
        // instance.
        TestSdk.idleUntil(() -> appHandlerGot.get() == crash);
        Received log = server.received("logs").get(0);
        assertEquals("boom", log.param("msg_name"));
        assertEquals("java.lang.IllegalStateException", log.param("msg_type"));
        // The log carries the message as its name and the class name as its type; the content is
        // checked only for its "-->" marker.
        assertTrue(log.param("msg_content").contains("-->"));
    }
}
