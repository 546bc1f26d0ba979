/*
 * Runs power mode's simulate flow end to end against a stub server: the test enters power mode,
 * opens simulate from the bubble, then posts the chosen campaigns and goals on the event bus as
 * the list screen would. It then restarts the state manager to check that simulate resumes, that a
 * reached goal shows a toast, that an expired sign-in signs out without ending the simulation, and
 * that stopping clears the saved choice and the simulated user's data. Each stage relies on what
 * the stage before it left in the shared Storage, StateManager, EventBus2 and PersistentStore
 * singletons, so the steps only work in this order.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeCaptureTest.until;
import static abbi.io.abbisdk.PowerModeLoginTest.*;
import static abbi.io.abbisdk.PowerModePreviewTest.pmAction;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerModeSimulateTest {

    /**
     * True once any pm_events request the server has received carries type pm_exit; it serves as a
     * polling condition for until.
     */
    static boolean pmExit(StubServer server) {
        return server.received("pm_events").stream().anyMatch(r -> "pm_exit".equals(r.param("type")));
    }

    /**
     * Wraps the login test's state() so the lambdas passed to until need no checked exception; any
     * failure reads as null, which also differs from a captured state.
     */
    static WalkMeBaseFragment state() {
        try { return PowerModeLoginTest.state(); } catch (Exception e) { return null; }
    }

    @Test
    public void chosenCampaignsAndGoalsAreSimulatedAfterRestartUntilStopped() throws Exception {
        StubServer server = TestSdk.start();
        ActivityController<androidx.appcompat.app.AppCompatActivity> app = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        enterPowerMode(app.get());

        tapMainBubble();
        clickText(app.get(), "SIMULATE");
        // Choosing SIMULATE must first move the state machine into ActivityLaunchTask before the
        // requests and the launched activity can be checked.
        until(() -> in(ActivityLaunchTask.class));
        // The segmentation request for app 3001 asks for goals among its categories, so the
        // simulate list can offer goals as well as campaigns.
        assertTrue(server.received("private/apps/3001/segmentations").get(0).param("categories").contains("goal"));
        // The launched list activity gets activity_state 2, the same state value the chosen bundle
        // below reports back.
        assertEquals(2, shadowOf(app.get()).getNextStartedActivity().getIntExtra("activity_state", 0));

        // what the simulate list hands back (WMPromotionsActivity.startSimulate): saved for the restart
        HashMap<Long, String> goalNames = new HashMap<>();
        goalNames.put(701L, "Scanned a barcode");
        Storage.getInstance().putMap(Storage.defaultPrefsName, Storage.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", goalNames);
        Bundle chosen = new Bundle();
        chosen.putInt("state", 2);
        chosen.putLongArray("promotions", new long[]{102});
        chosen.putLongArray("goals", new long[]{701});
        EventBus2.getInstance().post("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", chosen);
        // Waits for the follow-up dialog, recognised by "Simulate as new user" as its first list
        // item.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Simulate as new user".equals(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0)));
        // Chosen ids are stored as a comma-terminated list, so the single id 102 becomes "102,".
        assertEquals("102,", Storage.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
        assertEquals("701,", Storage.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS"));

        // "Simulate as new user" names the simulated user before its restart; that user's data goes with the simulation
        Storage.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", "simulate_1");
        // Seeds a prefs file named after the simulated device id so the stop step can prove that
        // this user's data is removed.
        app.get().getSharedPreferences("simulate_1", 0).edit().putString("impressions", "{}").commit();

        // the app comes back (the restart itself exits the process): simulate mode resumes
        StateManager.getInstance().stop();
        StateManager.getInstance().start();
        assertTrue(in(SimulateHandler.class));
        assertTrue(StateManager.getInstance().isSettingsVisible());
        Bundle goal = new Bundle();
        goal.putString("goalName", "Scanned a barcode");
        EventBus2.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", goal);
        // The goal message is handled through the main looper, so the toast only exists after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reached Goal Scanned a barcode", ShadowToast.getTextOfLatestToast());

        // the sign-in runs out while simulating: signed out, the simulation goes on
        WalkMeBaseFragment before = state();
        // Overwrites the stored token with one the server rejects; bringing the app to the
        // foreground then triggers the check.
        PersistentStore.getInstance().saveSecured("POWER_MODE_TOKEN", "{\"token\":\"gone\"}");
        PowerModeSessionTest.foreground();
        until(() -> PersistentStore.getInstance().readJson("POWER_MODE_TOKEN") == null && pmExit(server));
        // state() != before requires a freshly built screen while the handler stays
        // SimulateHandler, so the simulation survives the sign-out.
        until(() -> in(SimulateHandler.class) && state() != before);
        assertTrue(StateManager.getInstance().isSettingsVisible());

        // bubble -> Stop simulate: the choice is dropped, power mode idles
        tapMainBubble();
        // Item 0 of the bubble's dialog is Stop simulate in this mode.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(in(PowerModeTokenScreen.class));
        assertNull(Storage.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
        // Stopping deletes the simulated user's prefs entries, not only the simulate keys.
        assertFalse(app.get().getSharedPreferences("simulate_1", 0).contains("impressions"));
        until(() -> pmAction(server, "stop_simulate", null));
    }
}
