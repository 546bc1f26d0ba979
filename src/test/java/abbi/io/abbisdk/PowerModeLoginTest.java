/*
 * Holds the power-mode helpers the other tests import statically, and tests the sign-in flow
 * itself. The helpers read the current StateManager state through reflection, search view trees,
 * fake a five-finger hold, fill the login dialog and tap the bubble overlay; startWith copies the
 * sample server data, edits one file and starts the SDK against it. The test cancels one login,
 * fails one with a wrong password, succeeds on the retry, then exits power mode and checks that
 * the token and the bubble are gone.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
public class PowerModeLoginTest {

    /**
     * Reads StateManager's private state field; it throws if the field is missing or the state is
     * not a WalkMeBaseFragment, and in() turns such failures into false.
     */
    static WalkMeBaseFragment state() throws Exception {
        Field f = StateManager.class.getDeclaredField("state");
        f.setAccessible(true);
        return (WalkMeBaseFragment) f.get(StateManager.getInstance());
    }

    /**
     * Depth-first walk that adds v and every descendant that is an instance of type to out,
     * parents before children, so get(0) is the first match in tree order; out is returned for
     * chaining.
     */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Appends each TextView's text followed by '|', so two views "A" and "B" give "A|B|"; callers
     * test the result with contains.
     */
    static String texts(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) sb.append(t.getText()).append('|');
        return sb.toString();
    }

    /**
     * One ACTION_MOVE with count pointers, ids 0 to count-1, at y 100 and x 10, 20, 30 and so on;
     * for count 5 the last pointer sits at x 50, and down and event times are 0.
     */
    static MotionEvent fingers(int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i + 10;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Expects the latest dialog to be the login dialog, with the email field first and the
     * password second in tree order.
     */
    static void signIn(String user, String password) {
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = find(login.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** TestSdk.start with one edit of the sample data (a copy in a temp folder). */
    static StubServer startWith(String file, String from, String to) throws Exception {
        // Resolved against the working directory, so the tests must run from the module folder
        // that holds src/test/resources.
        java.nio.file.Path src = java.nio.file.Paths.get("src/test/resources/server");
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("pmA");
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(src)) {
            // Files.walk lists a directory before its contents, so each folder is created before
            // the files under it are copied.
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
                java.nio.file.Path to2 = dir.resolve(src.relativize(p).toString());
                if (java.nio.file.Files.isDirectory(p)) java.nio.file.Files.createDirectories(to2);
                else java.nio.file.Files.copy(p, to2, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        java.nio.file.Path edited = dir.resolve(file);
        String text = new String(java.nio.file.Files.readAllBytes(edited), "UTF-8");
        // A from-string that is missing fails here rather than letting the test run against
        // unchanged data.
        assertTrue(text.contains(from));
        // String.replace swaps every occurrence, not only the first.
        java.nio.file.Files.write(edited, text.replace(from, to).getBytes("UTF-8"));
        StubServer server = TestSdk.serve(dir.toString());
        // Returns only once promotion 101 has been fetched and PromotionManager2 holds promo data,
        // so callers start with campaigns loaded.
        TestSdk.idleUntil(() -> !server.received("promotions/101").isEmpty() && PromotionManager2.getInstance().getPromoData() != null);
        return server;
    }

    /**
     * False both when the state is of another type and when reading it throws, so it can sit
     * inside polling lambdas.
     */
    static boolean in(Class<?> type) {
        try { return type.isInstance(state()); } catch (Exception e) { return false; }
    }

    /** The gesture, then sign-in with the stand-in's account: the state is PowerModeScreen afterwards. */
    static void enterPowerMode(Activity activity) throws Exception {
        enterPowerMode(activity, PowerModeScreen.class);
    }

    /** Five fingers held on the app's window (MappingActivity -> TouchEventDispatcher -> LongPressDetector) for the set time. */
    static void holdFiveFingers(Activity activity) throws Exception {
        // A four-finger event comes first, then a five-finger move on every poll until the login
        // state appears, keeping the hold going for as long as the detector needs.
        activity.getWindow().getCallback().dispatchTouchEvent(fingers(4));
        TestSdk.idleUntil(() -> {
            activity.getWindow().getCallback().dispatchTouchEvent(fingers(5));
            return in(PowerModeLogin.class);
        });
    }

    /**
     * Next is the state expected once sign-in succeeds: PowerModeScreen normally,
     * IntegrationScreen for an app that is not yet integrated.
     */
    static void enterPowerMode(Activity activity, Class<?> next) throws Exception {
        holdFiveFingers(activity);
        // Uses the account the stub server accepts; the login test signs in with the same pair.
        signIn("admin@renvalin.example", "pm-secret");
        TestSdk.idleUntil(() -> in(next));
    }

    /** Taps the main bubble as BubbleOverlay sees it (down + up inside its hit rect). */
    static void tapMainBubble() throws Exception {
        Field listener = BubbleOverlay.class.getDeclaredField("bubbleListener");
        listener.setAccessible(true);
        // server answers arrive on the request threads, which register the next state there and make its bubble
        // (asked for before, the bubble would be made here as well)
        TestSdk.idleUntil(() -> { try { return state().sdk.hasBubble() && listener.get(state().sdk.getBubble()) == state(); } catch (Exception e) { return false; } });
        // Read only after the wait, so the overlay belongs to the current state and not to the one
        // before it.
        BubbleOverlay overlay = state().sdk.getBubble();
        // Lets 500 ms of queued main-looper work run before the bubble view and its hit rect are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Field f = BubbleOverlay.class.getDeclaredField("bubbleView");
        f.setAccessible(true);
        BubbleLayout bubble = (BubbleLayout) f.get(overlay);
        android.graphics.Rect r = new android.graphics.Rect();
        bubble.getMainBubbleView().getHitRect(r);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The centre of the main bubble's hit rect goes straight to the overlay's onTouch,
            // bypassing normal touch dispatch.
            overlay.onTouch(bubble, MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void clickText(Activity activity, String text) {
        for (TextView t : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (text.contentEquals(t.getText())) {
                ((View) t.getParent()).performClick();
                return;
            }
        }
        // Reached only when no TextView in the window shows the text, so a renamed menu entry
        // fails with "no" plus the label.
        fail("no " + text);
    }

    @Test
    public void fiveFingerHoldSignsInAndExitClearsSession() throws Exception {
        StubServer server = TestSdk.start();
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // Before any gesture the state is PowerModeTokenScreen.
        assertTrue(state() instanceof PowerModeTokenScreen);

        holdFiveFingers(activity);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        // The login dialog's positive button is disabled before anything is typed.
        assertFalse(login.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(state() instanceof PowerModeTokenScreen);
        // Cancelling still sends a pm event with origin "login".
        TestSdk.idleUntil(() -> server.received("pm_events").stream().anyMatch(r -> "login".equals(r.param("origin"))));

        holdFiveFingers(activity);
        signIn("admin@renvalin.example", "wrong");
        TestSdk.idleUntil(() -> texts(ShadowDialog.getLatestDialog()).contains("Wrong email or password"));
        // The failure dialog is dismissed with its positive button; signIn below works on the
        // latest dialog, which must then be the login dialog again.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Failed to Login"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        signIn("admin@renvalin.example", "pm-secret");
        TestSdk.idleUntil(() -> in(PowerModeScreen.class));
        // Index 1 is the second auth request, since the first was the wrong-password attempt.
        Received auth = server.received("auth").get(1);
        assertEquals(200, auth.status);
        // The password is sent as 128 characters, not as the typed text.
        assertEquals(128, auth.param("password").length());
        JSONObject saved = PersistentStore.getInstance().readJson("POWER_MODE_TOKEN");
        // The token saved under POWER_MODE_TOKEN must be the one returned in the auth response.
        assertEquals(new JSONObject(auth.response).getString("token"), saved.getString("token"));
        TestSdk.idleUntil(() -> server.received("pm_events").stream().anyMatch(r -> "pm_start".equals(r.param("type"))));
        Received start = server.received("pm_events").stream().filter(r -> "pm_start".equals(r.param("type"))).findFirst().get();
        assertEquals("admin@renvalin.example", start.param("username"));

        tapMainBubble();
        clickText(activity, "EXIT POWER MODE");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(state() instanceof PowerModeTokenScreen);
        // Exiting removes the bubble and deletes the saved token as well as resetting the state.
        assertFalse(state().sdk.hasBubble());
        assertNull(PersistentStore.getInstance().readJson("POWER_MODE_TOKEN"));
        TestSdk.idleUntil(() -> server.received("pm_events").stream().anyMatch(r -> "pm_exit".equals(r.param("type"))));
    }
}
