/*
 * Drives power-mode capture end to end on a one-button activity: the static helpers open the
 * bubble's capture menu, pick a capture type, tap views, fill the save dialog and look up what the
 * stub server received. The test captures a screen, an element and a walk-thru in that order, each
 * time waiting until the matching segmentation post arrives and the state is PowerModeScreen
 * again, since the next newCapture starts from that screen's main bubble. The sample data is
 * started with screenshotMode switched on, and the element and walk-thru steps check their
 * screenshot uploads.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeLoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerModeCaptureTest {

    /**
     * Polls through TestSdk.idleUntil and advances the main looper clock by 200 ms before each
     * check, so work posted with a delay gets its turn; a plain idle would leave such posts
     * queued.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        TestSdk.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return done.getAsBoolean();
        });
    }

    /**
     * Item is a position in the capture-type dialog; the tests use 0 for a screen, 1 for an
     * element and 2 for a walk-thru.
     */
    static void newCapture(Activity activity, int item) throws Exception {
        tapMainBubble();
        clickText(activity, "NEW CAPTURE");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Treats the latest dialog as the save dialog; a null name keeps the text the first field
     * already holds, which the element step relies on when it expects the name "Pay".
     */
    static void saveAs(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        if (name != null) fields.get(0).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Sends a down and then an up at (5, 5) in the view's own coordinates, with 50 ms of looper
     * time after each so they arrive as separate events rather than in one burst.
     */
    static void tap(android.view.View v) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first segmentation post whose JSON body has the given category, or null while
     * none has arrived, so until can poll on it.
     */
    static JSONObject capture(StubServer server, String category) {
        for (Received r : server.received("private/apps/3001/segmentations")) {
            if (r.data() instanceof JSONObject && category.equals(((JSONObject) r.data()).optString("category"))) return (JSONObject) r.data();
        }
        return null;
    }

    // a screenshot upload: through the proxy gateway, signed in, named after its item's key (the path's end)
    static void assertScreenshot(StubServer server, String path) throws Exception {
        // Waits for the first upload under the path; the checks below read only that first
        // request.
        until(() -> !server.received(path).isEmpty());
        Received shot = server.received(path).get(0);
        assertEquals(200, shot.status);
        assertNotNull(shot.origin);
        assertEquals(state().sdk.getSettings().getAuthToken(), shot.header("auth"));
        assertEquals("7001", shot.header("X-ABBI-KEY"));
        // The multipart filename must be the request path's last segment plus ".jpg"; a path
        // ending in "/element/abc" must carry filename="abc.jpg".
        assertTrue(shot.body.contains("filename=\"" + shot.path.substring(shot.path.lastIndexOf('/') + 1) + ".jpg\""));
    }

    @Test
    public void capturesScreenElementAndWalkThru() throws Exception {
        // Switches screenshotMode on in apps.json before the SDK starts; startWith fails at once
        // if the "off" text is not in the file.
        StubServer server = startWith("apps.json", "\"screenshotMode\": \"off\"", "\"screenshotMode\": \"on\"");
        org.robolectric.android.controller.ActivityController<androidx.appcompat.app.AppCompatActivity> controller =
                Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).create();
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        Button pay = new Button(activity);
        pay.setText("Pay");
        content.addView(pay, 300, 120);
        activity.setContentView(content);
        // Moves the activity through start and resume to a visible window, so the button is
        // attached and can take the touches sent later.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        enterPowerMode(activity);

        // screen: named, posted as a view with the current view, back to the menu
        newCapture(activity, 0);
        saveAs("Checkout");
        until(() -> capture(server, "view") != null && in(PowerModeScreen.class));
        JSONObject view = capture(server, "view");
        assertEquals("Checkout", view.getString("name"));
        // The screen capture's value must equal whatever view EventTracker reports as current when
        // the check runs.
        assertEquals(EventTracker.getInstance().getCurrentView(), view.getString("value"));

        // element: a tap on the button captures it, it is saved as an element and its screenshot uploaded
        newCapture(activity, 1);
        assertTrue(in(ElementCaptureFragment.class));
        tap(pay);
        // The recorded tap moves the state to SaveCapturePresenter, whose dialog saveAs then
        // confirms.
        until(() -> in(SaveCapturePresenter.class));
        saveAs(null);
        until(() -> capture(server, "element") != null && in(PowerModeScreen.class));
        JSONObject element = capture(server, "element");
        assertFalse(element.getString("client_ctx").isEmpty());
        assertEquals("Pay", element.getString("name"));
        assertScreenshot(server, "private/screenshot/account/7001/apps/3001/element/");

        // smart walk-thru (capture_swt): each tap is a step; the main bubble ends it; saved as a walkthrough
        newCapture(activity, 2);
        assertTrue(in(WalkThruCaptureFragment.class));
        tap(pay);
        // Tapping the main bubble ends recording after a single tap, which is why client_ctx must
        // hold exactly one step.
        tapMainBubble();
        until(() -> in(SaveCapturePresenter.class));
        saveAs("Pay flow");
        until(() -> capture(server, "walkthrough") != null && in(PowerModeScreen.class));
        JSONObject wt = capture(server, "walkthrough");
        assertEquals("Pay flow", wt.getString("name"));
        assertEquals(3, wt.getInt("type"));
        assertTrue(wt.getBoolean("convertToSWT"));
        assertEquals(1, wt.getJSONArray("client_ctx").length());
        assertScreenshot(server, "private/screenshot/account/7001/apps/3001/promotion/");
    }
}
