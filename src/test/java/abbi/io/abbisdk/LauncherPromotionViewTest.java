package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LauncherPromotionViewTest {

    // launcher: a tap on it is its CTA; a drag moves it along its docking axis and is not a tap
    @Test
    public void tapIsCtaDragMovesWithoutCta() throws Exception {
        Ui ui = Ui.show(Ui.activity(), "launcher");
        assertTrue(ui.view instanceof LauncherPromotionView);
        AccessibilityFocusLayout box = Ui.find(ui.view, AccessibilityFocusLayout.class).get(0);
        View help = Ui.text(box, "Help");
        // The coordinates lie 10 px inside the Help label in the box's own coordinates, and startX
        // records the box position before the drag.
        float x = help.getLeft() + 10, y = help.getTop() + 10, startX = box.getX();
        // A non-zero width proves layout has run, so the touches land on the label.
        assertTrue(help.getWidth() > 0);

        touch(box, MotionEvent.ACTION_DOWN, x, y);
        touch(box, MotionEvent.ACTION_MOVE, x + 60, y + 5);
        touch(box, MotionEvent.ACTION_UP, x + 60, y + 5);
        // Only x is checked, with a tolerance of 1 px.
        assertEquals(startX + 60, box.getX(), 1);
        assertTrue(ui.ctas.isEmpty());

        touch(box, MotionEvent.ACTION_DOWN, x, y);
        touch(box, MotionEvent.ACTION_UP, x, y);
        assertEquals("[abbi://promotion/505#5]", ui.ctas.toString());
    }

    /**
     * Builds an event stamped with the current time and sends it straight to the view. It then
     * idles the main looper so any posted work has run before the next assert.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
