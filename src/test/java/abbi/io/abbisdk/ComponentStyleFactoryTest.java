/*
 * Checks two layout rules on real views at xhdpi, where each style px becomes 2 screen pixels. The
 * first test builds a text widget from JSON and reads the RelativeLayout margins that place it
 * inside a 400 by 300 pixel box. The second places a 100 by 40 pixel anchor at several spots in
 * the content view, shows a tooltip that asks for one side and reads the side it settled on.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.PositionedViewFactory.ArrowSide;
import abbi.io.abbisdk.model.WMPromotionObject;

/** The rules the campaign views rest on: widget placement, tooltip side. xhdpi: 1px = 2 pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xhdpi")
public class ComponentStyleFactoryTest {

    // a widget is placed in its container box by size, alignment and offset (as margins)
    @Test
    public void widgetPlacedByAlignmentAndOffset() throws Exception {
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        WMPromotionObject promo = WMPromotionObject.promotionWithData(Ui.json("carousel"));
        // The definition from Ui.json supplies the promotion context; only the widget's style
        // decides the placement checked below.
        ContentElement widget = WidgetFactory.create(new JSONObject("{\"type\":\"text\",\"text\":\"Hi\",\"style\":{\"width\":\"100px\","
                + "\"height\":\"50px\",\"horizontalAlign\":\"right\",\"verticalAlign\":\"bottom\",\"verticalOffset\":\"-10px\"}}"), 0);
        View view = ViewFactory.createView(activity, promo, widget, new RelativeLayout.LayoutParams(400, 300), false, null);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // 100px and 50px double to 200 and 100 pixels.
        assertEquals(200, p.width);
        assertEquals(100, p.height);
        // Right-aligned in a 400-pixel-wide box: 400 - 200 leaves a 200 left margin and 0 on the
        // right.
        assertEquals(200, p.leftMargin);
        // Bottom-aligned, the top margin would be 300 - 100 = 200; the -10px offset is -20 pixels,
        // moving the widget up to 180 and leaving 20 below it.
        assertEquals(180, p.topMargin);
        assertEquals(0, p.rightMargin);
        assertEquals(20, p.bottomMargin);
    }

    // a tooltip keeps its side when it fits and flips to the opposite side when it does not
    @Test
    public void tooltipFlipsOnlyWhenItDoesNotFit() throws Exception {
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // At the top-left corner there is no room above the anchor, so TOP flips to BOTTOM.
        assertEquals(ArrowSide.BOTTOM, side(activity, content, ArrowSide.TOP, 0, 0));
        assertEquals(ArrowSide.TOP, side(activity, content, ArrowSide.TOP, 0, 300));
        assertEquals(ArrowSide.RIGHT, side(activity, content, ArrowSide.LEFT, 0, 300));
        // At x 500 the anchor sits near the right edge, so RIGHT flips to LEFT.
        assertEquals(ArrowSide.LEFT, side(activity, content, ArrowSide.RIGHT, 500, 300));
        assertEquals(ArrowSide.BOTTOM, side(activity, content, ArrowSide.BOTTOM, 200, 300));
    }

    /**
     * Adds an anchor at the given margins, lays it out, shows a tooltip pointing at it and removes
     * both views again, so each call starts from the same empty content.
     */
    private static ArrowSide side(Activity activity, FrameLayout content, ArrowSide wanted, int x, int y) {
        View anchor = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 40);
        lp.leftMargin = x;
        lp.topMargin = y;
        content.addView(anchor, lp);
        // Runs the pending layout so the anchor has its final position before the tooltip measures
        // against it.
        shadowOf(Looper.getMainLooper()).idle();
        PositionedViewFactory.PositionedView tip = PositionedViewFactory.create(activity,
                new PositionedViewFactory.Builder(7).setAnchor(anchor, wanted, 0).setText("A short tip").build());
        tip.show(content, null);
        // The 50 milliseconds let the tooltip's posted placement work run before its side is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        content.removeView((View) tip);
        content.removeView(anchor);
        // Read after removal; the side chosen while shown stays on the tooltip.
        return tip.getPosition();
    }
}
