/*
 * Runs a host activity with the SDK started and checks how touches are hooked. The window callback
 * becomes a MappingActivity proxy, and leaf views get TouchAndPageMapper while the app's own
 * listener is kept. Taps become interaction events on the server and raw events on
 * TouchEventDispatcher listeners. Pausing unhooks and resuming hooks again, and Back goes to a
 * showing campaign before the app. The tap and back helpers, the server filters and HostActivity
 * are shared with other tests.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MappingActivityTest {

    /**
     * Holds one 300x120 Button with id button1 and text "Buy now" in a LinearLayout, exposed as
     * fields for the tests.
     */
    public static class HostActivity extends Activity {
        Button button;
        LinearLayout root;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new LinearLayout(this);
            button = new Button(this);
            button.setId(android.R.id.button1);
            button.setText("Buy now");
            root.addView(button, 300, 120);
            setContentView(root);
        }
    }

    /**
     * Converts the view's position to window coordinates and sends a down and an up, 50 ms apart,
     * 10 px inside its top-left corner. Sending through the root view lets the whole dispatch
     * chain see the events, including the window callback and view listeners.
     */
    static void tap(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        long t = SystemClock.uptimeMillis();
        View decor = v.getRootView();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, loc[0] + 10, loc[1] + 10, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, loc[0] + 10, loc[1] + 10, 0);
        decor.dispatchTouchEvent(down);
        decor.dispatchTouchEvent(up);
    }

    @Test
    public void hookMapTapRemapAndUnhook() throws Exception {
        StubServer server = TestSdk.start();
        // Only onCreate runs here, so the app's touch listener is in place before resume. The test
        // can then check that the SDK keeps it after installing its mapper.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create();
        // A one-element array lets the lambda increment the count.
        final int[] ownTouches = {0};
        controller.get().button.setOnTouchListener((v, e) -> { ownTouches[0]++; return false; });
        controller.start().resume().visible();
        HostActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // hooked: window callback proxied, leaf views carry the mapper, the app's own listener kept
        assertTrue(activity.getWindow().getCallback() instanceof MappingActivity);
        assertSame(TouchAndPageMapper.getInstance(), ViewUtils.getOnTouchListener(activity.button));
        // back key: the start campaign shown on this first screen takes it and is cancelled (answered, it stays away)
        TestSdk.idleUntil(() -> CampaignManager.getInstance().isPromotionShowing());
        back(activity);
        // Campaign 101 is the start campaign shown on this first screen, and Back makes it send a
        // cancel click.
        TestSdk.idleUntil(() -> cancels(server).contains("101"));

        final List<Integer> raw = new java.util.ArrayList<>();
        TouchEventDispatcher.TouchListener rawListener = new TouchEventDispatcher.TouchListener() {
            public void onDispatchedTouchEvent(MotionEvent event) { raw.add(event.getAction()); }
            public void onStateChanged(boolean initialized) { }
        };
        TouchEventDispatcher.getInstance().addListener(rawListener);
        // Clears the received events so the interaction found next comes from this tap and not
        // from startup.
        server.clearReceived();
        tap(activity.button);
        TestSdk.idleUntil(() -> !interactions(server).isEmpty());
        Received r = interactions(server).get(0);
        assertEquals("BUTTON", r.param("element"));
        // "loc_label" is the resource entry name of the view id android.R.id.button1.
        assertEquals("button1", r.param("loc_label"));
        // A count of 2 means the down and the up both still reached the app's own listener.
        assertEquals(2, ownTouches[0]);
        // The dispatcher saw exactly a down followed by an up, with no extra events.
        assertEquals(java.util.Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), raw);

        // a view added later is mapped after the next layout, and the re-mapping settles
        Button late = new Button(activity);
        // Adds a view after the first layout; it only gets the mapper once the next layout pass
        // has run.
        activity.root.addView(late, 200, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(TouchAndPageMapper.getInstance(), ViewUtils.getOnTouchListener(late));
        activity.root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // After a forced layout and an idle, the looper has nothing left queued, so remapping does
        // not keep scheduling itself.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // paused: unhooked; resumed: hooked once again, a tap is reported once
        controller.pause();
        // Once paused, the window callback is the activity itself again.
        assertSame(activity, activity.getWindow().getCallback());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getWindow().getCallback() instanceof MappingActivity);
        raw.clear();
        tap(activity.button);
        // After resume, each action appears once, so hooking again did not stack a second proxy.
        assertEquals(java.util.Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), raw);
        TouchEventDispatcher.getInstance().removeListener(rawListener);

        // back key with a launcher that opens campaign 102: Back cancels 102 (it leaves the window) and the launcher
        // stays; with no campaign left the app gets the key
        org.json.JSONObject launcher = Ui.json("launcher");
        // Points the first widget of canvas "0" in the launcher fixture at campaign 102, so a tap
        // on Help opens it.
        launcher.getJSONObject("canvas").getJSONObject("0").getJSONObject("widgets").getJSONObject("0").put("cta", "abbi://promotion/102");
        CampaignManager.getInstance().presentCampaign(abbi.io.abbisdk.model.WMPromotionObject.promotionWithData(launcher), CampaignTrigger.TriggerType.STATIC);
        View decor = activity.getWindow().getDecorView();
        TestSdk.idleUntil(() -> Ui.text(decor, "Help") != null);
        tap(Ui.text(decor, "Help"));
        TestSdk.idleUntil(() -> Ui.text(decor, "Scan a barcode from the menu.") != null);
        back(activity);
        TestSdk.idleUntil(() -> cancels(server).contains("102"));
        // The cancel of 101 came before clearReceived, so only 102 is listed.
        assertEquals("[102]", cancels(server).toString());
        assertNull(Ui.text(decor, "Scan a barcode from the menu."));
        assertNotNull(Ui.text(decor, "Help"));
        // The first Back was taken by campaign 102, so the activity is not finishing; the second
        // one reaches the app.
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        // a screen opened later (its window added after its resume, the first one's still listed): its taps are reported at once
        controller.pause();
        // A second host activity is built through setup while the first is paused.
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        server.clearReceived();
        tap(second.button);
        // Waiting for an interaction shows that the tap on the new screen was reported.
        TestSdk.idleUntil(() -> !interactions(server).isEmpty());
    }

    /**
     * Sends a Back down and up to whatever the window callback is at the time, the proxy while
     * hooked, then idles so the handling completes.
     */
    static void back(Activity activity) {
        activity.getWindow().getCallback().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.getWindow().getCallback().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> cancels(StubServer server) {
        List<String> list = new java.util.ArrayList<>();
        for (Received r : server.received("events")) if ("abbi://cancel".equals(r.param("clk_type"))) list.add(r.param("promotion_id"));
        return list;
    }

    /**
     * Keeps received events whose "type" is "interaction", in arrival order.
     */
    static List<Received> interactions(StubServer server) {
        List<Received> list = new java.util.ArrayList<>();
        for (Received r : server.received("events")) if ("interaction".equals(r.param("type"))) list.add(r);
        return list;
    }
}
