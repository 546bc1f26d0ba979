/*
 * Builds walkthrough steps from the tour payload against a button placed near the top-left of the
 * content frame, and checks how each step is drawn and how it ends. The tooltip step puts its
 * bubble below the target, sets a spotlight foreground and advances on a tap over the target.
 * Removing the target stops the step. An edited copy of the payload yields an overlay step that
 * cancels on a tap away from the target. addTarget and walkthrough are shared by all three tests.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.model.WMPromotionObject;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TooltipView2Test {

    // walkthrough step with a tooltip: bubble anchored to the target (flipped below it, no room above),
    // the mask spotlights the target, a tap on the target advances the walkthrough
    @Test
    public void tooltipAnchoredSpotlightedAndTapOnTargetAdvances() throws Exception {
        Activity activity = Ui.activity();
        Button target = addTarget(activity);
        Ui ui = walkthrough(activity, Ui.json("tour"), target);
        assertTrue(ui.view instanceof TooltipView2);
        // The bubble may only appear after delayed work runs, so each poll advances the looper
        // clock 100 ms before looking for a visible view with id 101.
        TestSdk.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ui.view.findViewById(101) != null && ui.view.findViewById(101).getVisibility() == View.VISIBLE;
        });
        View tip = ui.view.findViewById(101);
        assertNotNull(Ui.text(tip, "Tap here"));
        assertEquals(PositionedViewFactory.ArrowSide.BOTTOM, ((PositionedViewFactory.PositionedView) tip).getPosition());
        Rect anchor = new Rect(), bubbleRect = new Rect();
        target.getGlobalVisibleRect(anchor);
        tip.getGlobalVisibleRect(bubbleRect);
        // The bubble's top edge must be at or below the target's bottom edge; both rects go into
        // the message if the check fails.
        assertTrue(bubbleRect + " below " + anchor, bubbleRect.top >= anchor.bottom);
        assertTrue(ui.view.getForeground() instanceof SpotlightDrawable);

        int[] at = new int[2];
        target.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        // The down event lands 10 px inside the target's top-left corner in screen coordinates and
        // is sent to the step view, which reports the step CTA for step 7.
        ui.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        assertEquals("[abbi://wt/step#7]", ui.ctas.toString());
    }

    // a target that leaves the screen closes the step (the view listener's onClosed -> presenter -> onStopAll)
    @Test
    public void targetRemovedClosesStep() throws Exception {
        Activity activity = Ui.activity();
        Button target = addTarget(activity);
        Ui ui = walkthrough(activity, Ui.json("tour"), target);
        ((FrameLayout) target.getParent()).removeView(target);
        // 100 ms of looper time lets the step notice the detached target and call onStopAll, which
        // Ui records as "stop".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[stop]", ui.ctas.toString());
    }

    // overlay step (no tooltip): bubble box under a dimmed mask with the target spotlighted; a tap elsewhere cancels
    @Test
    public void overlayStepSpotlightsTargetAndOutsideTapCancels() throws Exception {
        Activity activity = Ui.activity();
        Button target = addTarget(activity);
        JSONObject json = Ui.json("tour");
        JSONObject step = json.getJSONArray("steps").getJSONObject(0);
        // Changing component 1 to a plain promotion makes the presenter build a
        // PromotionOverlayView instead of a tooltip; the outside tap below relies on
        // dismiss_on_any_tap being set on element 5.
        step.getJSONObject("components").getJSONObject("1").put("type", "promotion");
        step.getJSONObject("elements").getJSONObject("5").put("dismiss_on_any_tap", true);
        Ui ui = walkthrough(activity, json, target);
        assertTrue(ui.view instanceof PromotionOverlayView);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Ui.text(ui.view, "Tap here"));
        SpotlightDrawable spotlight = (SpotlightDrawable) ui.view.getForeground();
        assertNotNull(spotlight);

        long t = SystemClock.uptimeMillis();
        // Point (300, 400) lies outside the target, which spans x 60–160 and y 5–45 of the content
        // frame, and produces the cancel CTA with step id -1.
        ui.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        assertEquals("[abbi://cancel#-1]", ui.ctas.toString());
    }

    /**
     * Adds a 100×40 button with a left margin of 60 and a top margin of 5 to the activity's
     * content frame, then idles the looper so the button is laid out before any step measures it.
     */
    static Button addTarget(Activity activity) {
        Button target = new Button(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 40);
        lp.topMargin = 5;
        lp.leftMargin = 60;
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(target, lp);
        shadowOf(Looper.getMainLooper()).idle();
        return target;
    }

    /**
     * The payload must parse to a Tour or the cast fails; it is pointed at the given view through
     * a SpotlightTarget and shown by a fresh Ui with no forwarding callback.
     */
    static Ui walkthrough(Activity activity, JSONObject json, View target) throws Exception {
        Tour tour = (Tour) WMPromotionObject.promotionWithData(json);
        tour.setTarget(new SpotlightTarget(activity, target));
        return new Ui().show(activity, tour);
    }
}
