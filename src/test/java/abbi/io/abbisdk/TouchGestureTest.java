/*
 * Feeds synthetic touch sequences to SwipeDetector, and a tap to TouchSimulator, using a host
 * activity's button as the anchor. Each detector is built with 50, a direction, the anchor and a
 * callback that adds every reported event to swipes. Both detectors in the first test share that
 * one list.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchGestureTest {

    /**
     * Every event a detector passes to its callback is collected here.
     */
    private final List<MotionEvent> swipes = new ArrayList<>();

    private View anchor() {
        MappingActivityTest.HostActivity activity = Robolectric.buildActivity(MappingActivityTest.HostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.button;
    }

    /**
     * Takes x, y, time triples: the first becomes ACTION_DOWN, the last ACTION_UP and any in
     * between ACTION_MOVE. For example (280,50,0, 150,50,100, 10,50,200) is a down at x 280, a
     * move to x 150 at 100 ms and an up at x 10 at 200 ms.
     */
    private void gesture(SwipeDetector d, int... xyt) {
        for (int i = 0; i < xyt.length; i += 3) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xyt.length - 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            d.handleTouchEvent(MotionEvent.obtain(0, xyt[i + 2], action, xyt[i], xyt[i + 1], 0));
        }
    }

    @Test
    public void swipeOnAnchorInItsDirectionAndOutsideTouches() {
        View anchor = anchor();
        SwipeDetector left = new SwipeDetector(50, "left", anchor, swipes::add);
        SwipeDetector right = new SwipeDetector(50, "right", anchor, swipes::add);
        // A leftward motion, with x falling from 280 to 10, sent to the right detector reports
        // nothing.
        gesture(right, 280, 50, 0, 150, 50, 100, 10, 50, 200);
        assertTrue(swipes.isEmpty());
        gesture(left, 150, 50, 0, 149, 50, 500, 148, 50, 1000);   // slow and short
        gesture(left, 150, 50, 0, 150, 50, 100);                   // a tap
        assertTrue(swipes.isEmpty());
        gesture(left, 280, 50, 0, 150, 50, 100, 10, 50, 200);
        assertEquals(1, swipes.size());
        // The matching swipe is reported once, through its UP event.
        assertEquals(MotionEvent.ACTION_UP, swipes.get(0).getAction());
        // a touch outside the anchor is passed on to the step as it is
        left.handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 600, 0));
        assertEquals(2, swipes.size());
    }

    @Test
    public void simulatedTapOnTheWindowClicksTheViewThere() {
        View anchor = anchor();
        final int[] clicks = {0};
        anchor.setOnClickListener(v -> clicks[0]++);
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        // The coordinates are window-relative, 20 px inside the button, and the click only
        // registers after the looper runs.
        TouchSimulator.simulateTap(anchor.getRootView(), at[0] + 20, at[1] + 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
    }
}
