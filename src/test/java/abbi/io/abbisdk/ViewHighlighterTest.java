/*
 * Drives the view picker end to end inside one hosted activity. The hit tester must first find the
 * button under a point while passing over an overlay with the SDK's own tag and one at alpha 0.2,
 * then pick a clickable, focusable overlay instead. A highlighter then starts at the button, steps
 * out to its parent and back, and each path it reports is wrapped as a feature element that the
 * element finder must resolve to the same view. Repeated outward steps finally stop at the decor
 * view.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewHighlighterTest {

    @Test
    public void hitTestThenPickWalksUpAndDescribesTheElement() throws Exception {
        TestSdk.start();
        MappingActivityTest.HostActivity activity = Robolectric.buildActivity(MappingActivityTest.HostActivity.class).setup().get();
        // Idling runs the work posted during setup, so layout is done before screen locations are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The inspector is told which activity is on screen before any view is hit-tested or
        // picked.
        AppInspector.getInstance().setCurrentActivity(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] at = new int[2];
        activity.button.getLocationOnScreen(at);
        // A point 20 pixels inside the button's top-left corner, in screen coordinates; the 400 by
        // 400 overlays added below sit over this point, which is what gives the hit-test
        // assertions their meaning.
        int x = at[0] + 20, y = at[1] + 20;

        // hit test: the topmost leaf, but not the SDK's own views nor faint ones
        View sdkView = new View(activity);
        sdkView.setTag("WALKME_VIEW");
        View faint = new View(activity);
        faint.setAlpha(0.2f);
        activity.addContentView(sdkView, new FrameLayout.LayoutParams(400, 400));
        activity.addContentView(faint, new FrameLayout.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // Both overlays lie above the button and contain the point, yet neither is returned: one
        // is skipped by its tag, the other by its low alpha.
        assertSame(activity.button, ViewHitTester.findTopViewAt(decor, x, y));
        View cover = new View(activity);
        cover.setClickable(true);
        cover.setFocusable(true);
        activity.addContentView(cover, new FrameLayout.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // A clickable, focusable overlay is returned over the button, so it is removed next to
        // leave the button reachable for the picking half.
        assertSame(cover, ViewHitTester.findTopViewAt(decor, x, y));
        ((ViewGroup) cover.getParent()).removeView(cover);

        // pick: start at the leaf, step out to its parent and back
        final List<View> shown = new ArrayList<>();
        ViewHighlighter picker = new ViewHighlighter(new ViewHighlighter.HighlightListener() {
            // Every highlighted view is recorded in order, so the whole start, step out, step back
            // sequence is checked in one assertion below.
            public void onHighlight(View view, RectF rect, boolean isInPath) { shown.add(view); }
            public void onEnd() { }
        });
        picker.start(activity.button, x, y, true);
        picker.stepForward();
        // The picker must report success from initialize before its current path is serialised.
        assertTrue(picker.initialize());
        assertSame(activity.root, picker.getView());
        // The path's JSON text goes under "data" and is resolved against the live activity; one
        // step out from the button must describe the root layout.
        FeatureElement parent = new FeatureElement(new JSONObject().put("data", picker.getCurrentPath().toJson().toString()));
        assertSame(activity.root, ElementFinder.locateElement(activity, parent, false, false).getView());
        picker.stepBack();
        // Three highlights: the button at start, the root after stepping out, the button again
        // after stepping back.
        assertEquals(java.util.Arrays.asList(activity.button, activity.root, activity.button), shown);
        assertTrue(picker.initialize());
        FeatureElement leaf = new FeatureElement(new JSONObject().put("data", picker.getCurrentPath().toJson().toString()));
        assertSame(activity.button, ElementFinder.locateElement(activity, leaf, false, false).getView());
        // up to the window's top the picker can go no further
        for (int i = 0; i < 10; i++) picker.stepForward();
        // Ten outward steps are more than the button's depth, so the picker stops at the decor
        // view and reports it can go no deeper.
        assertFalse(picker.canGoDeeper());
        assertSame(decor, picker.getView());
    }
}
