/*
 * Checks that signing in to an app whose account data says it is not integrated passes through
 * IntegrationScreen, which sends a multipart integrate request carrying the new token, and then
 * reaches the menu. It then opens App Info and posts the send-logs and sync keys on EventBus2
 * directly, waiting for the log upload, its toast and pm event, and for a second integrate
 * request.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeCaptureTest.until;
import static abbi.io.abbisdk.PowerModeLoginTest.*;
import static abbi.io.abbisdk.PowerModePreviewTest.pmAction;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerModeIntegrationTest {

    @Test
    public void appNotIntegratedIsIntegratedAtSignInThenAppInfoSendsLogsAndSyncs() throws Exception {
        // Setting is_integrated to false in account.json makes sign-in go to IntegrationScreen,
        // which enterPowerMode waits for instead of PowerModeScreen.
        StubServer server = startWith("account.json", "\"is_integrated\": true", "\"is_integrated\": false");
        ActivityController<androidx.appcompat.app.AppCompatActivity> app = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        enterPowerMode(app.get(), IntegrationScreen.class);
        until(() -> in(PowerModeScreen.class));
        Received integrate = server.received("private/apps/3001/integrate").get(0);
        assertTrue(integrate.header("Content-Type").startsWith("multipart"));
        assertNotNull(PersistentStore.getInstance().readJson("POWER_MODE_TOKEN"));
        String token = state().sdk.getSettings().getAuthToken();
        assertEquals(token, integrate.header("auth"));
        assertEquals("7001", integrate.header("X-ABBI-KEY"));

        // App Info: the settings list opens; its "Send Logs" uploads the log file to the logs URL with the token
        tapMainBubble();
        clickText(app.get(), "APP INFO");
        // The settings activity is started with activity_state 3; the preview list in
        // PowerModePreviewTest gets 1.
        assertEquals(3, shadowOf(app.get()).getNextStartedActivity().getIntExtra("activity_state", 0));
        // Logging is switched on and one line written so there is log content before the send-logs
        // key is posted.
        AbbiLog.enabled = true;
        AbbiLog.info("a line for the log file");
        EventBus2.getInstance().post("walkme.sdk.KEY_SEND_LOGS", null);
        until(() -> !server.received("private/apps/3001/logs").isEmpty() && "Logs file was sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the integrate request, the log upload carries the token as an auth query
        // parameter rather than a header.
        assertEquals(token, server.received("private/apps/3001/logs").get(0).queryParams().get("auth"));
        assertTrue(pmAction(server, "send_logs", null));

        // "Sync": integrated again, back to the menu
        EventBus2.getInstance().post("walkme.sdk.KEY_SYNC_APP", null);
        until(() -> in(IntegrationScreen.class));
        // Sync passes through IntegrationScreen again; size 2 counts the sign-in request as well
        // as the new one.
        until(() -> server.received("private/apps/3001/integrate").size() == 2 && in(PowerModeScreen.class));
    }
}
