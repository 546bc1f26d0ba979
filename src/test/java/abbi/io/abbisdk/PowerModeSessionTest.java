/*
 * Checks how a saved power-mode token is validated: restarting StateManager with a live token asks
 * whoAmI with it and signs in without a new auth request. A foreground event asks again; the live
 * token stays signed in, while a token the server does not know clears the session and the bubble.
 * A final restart with that unknown token drops it and keeps the token screen.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeLoginTest.in;
import static abbi.io.abbisdk.PowerModeLoginTest.state;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerModeSessionTest {

    /**
     * Posts the foreground key on EventBus2 with the same key set to true in its Bundle.
     */
    static void foreground() {
        Bundle data = new Bundle();
        data.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
        EventBus2.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", data);
    }

    @Test
    public void savedTokenIsCheckedOnStartAndOnForeground() throws Exception {
        StubServer server = TestSdk.start();
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        PowerModeLoginTest.enterPowerMode(activity);
        String token = PersistentStore.getInstance().readJson("POWER_MODE_TOKEN").getString("token");

        // the app starts again: the saved token is alive -> signed in, no new sign-in
        StateManager.getInstance().stop();
        StateManager.getInstance().start();
        // The whoAmI path ends with the token; exactly one such check must be made and the state
        // must reach PowerModeScreen.
        TestSdk.idleUntil(() -> server.received("private/whoAmI/" + token).size() == 1 && in(PowerModeScreen.class));
        assertEquals(token, state().sdk.getSettings().getAuthToken());
        // Still one auth request, the sign-in from enterPowerMode, so the restart did not sign in
        // again.
        assertEquals(1, server.received("auth").size());

        // back in the foreground with the live token: stays; with a token the server no longer knows: signed out
        foreground();
        // Counts whoAmI requests for any token, so 2 means the foreground check followed the
        // restart one.
        TestSdk.idleUntil(() -> server.received("private/whoAmI/").size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(in(PowerModeScreen.class));
        // Replaces the saved token with one the stub server does not recognize.
        PersistentStore.getInstance().saveSecured("POWER_MODE_TOKEN", "{\"token\":\"gone\"}");
        foreground();
        TestSdk.idleUntil(() -> in(PowerModeTokenScreen.class));
        assertNull(PersistentStore.getInstance().readJson("POWER_MODE_TOKEN"));
        assertFalse(state().sdk.hasBubble());

        // a start with an expired saved token: the token is dropped, power mode stays closed
        PersistentStore.getInstance().saveSecured("POWER_MODE_TOKEN", "{\"token\":\"gone\"}");
        // Restart with that unknown token saved; the state must stay on PowerModeTokenScreen once
        // the token is dropped.
        StateManager.getInstance().stop();
        StateManager.getInstance().start();
        TestSdk.idleUntil(() -> PersistentStore.getInstance().readJson("POWER_MODE_TOKEN") == null);
        assertTrue(in(PowerModeTokenScreen.class));
    }
}
