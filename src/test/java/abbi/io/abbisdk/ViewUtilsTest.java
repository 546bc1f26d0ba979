package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xhdpi")
public class ViewUtilsTest {

    @Test
    public void dpAndPxFollowTheDensity() {
        assertEquals(20, ViewUtils.dpToPx(10));
        assertEquals(11, ViewUtils.pxToDp(21));
        assertEquals(3, ViewUtils.dpToPx(null, 1.5));
    }

    // a campaign's "14px" text (px are dp in the SDK's styles) is drawn at 14sp, as the tooltip path does
    @Test
    public void campaignTextSizeFollowsTheDensityOnce() throws Exception {
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        TestSdk.idleUntil(() -> ViewUtils.findViewByText("Tap OK to get started.", (ViewGroup) activity.getWindow().getDecorView()) != null);
        TextView text = (TextView) ViewUtils.findViewByText("Tap OK to get started.", (ViewGroup) activity.getWindow().getDecorView());
        assertEquals(28f, text.getTextSize(), 0.01f);
    }

    // alpha replaces the colour's own; null for what is not a colour (callers test for null)
    @Test
    public void coloursTakeTheAlphaAndBadInputGivesNull() {
        assertEquals(Integer.valueOf(0x803393E0), ViewUtils.colorWithAlpha("#3393E0", 0.5f));
        assertEquals(Integer.valueOf(0xFFFFFFFF), ViewUtils.colorWithAlpha(" #00FFFFFF ", 1f));
        assertEquals(Integer.valueOf(Color.RED), ViewUtils.parseColor("red", 1f));
        assertNull(ViewUtils.colorWithAlpha(null, 1f));
        assertNull(ViewUtils.colorWithAlpha("", 1f));
        assertNull(ViewUtils.parseColor("#12345", 1f));
        assertEquals(0xFF000000, ViewUtils.applyAlpha(Color.BLACK, 2f));
        assertEquals(0x00000000, ViewUtils.withAlpha(Color.BLACK, -1f));
    }

    // widget and canvas keys: numbers in numeric order, before any other key
    @Test
    public void keysSortNumericallyThenByText() {
        List<String> keys = new ArrayList<>(Arrays.asList("b", "10", "1a", "9", "a", "0"));
        Collections.sort(keys, ViewUtils.getKeyComparator());
        assertEquals(Arrays.asList("0", "9", "10", "1a", "a", "b"), keys);
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            many.add(i % 3 == 0 ? i + "x" : String.valueOf(i));
        }
        Collections.shuffle(many, new java.util.Random(1));
        Collections.sort(many, ViewUtils.keyComparator());
        for (int i = 1; i < many.size(); i++) {
            assertTrue(ViewUtils.keyComparator().compare(many.get(i - 1), many.get(i)) < 0);
        }
    }

    // the activity's window is the root; a dialog above it is the top and the dialog root; SDK windows are skipped
    @Test
    public void rootAndDialogViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInspector.getInstance().setCurrentActivity(activity);
        View decor = activity.getWindow().getDecorView();
        assertTrue(ViewUtils.getRootViews().contains(decor));
        assertSame(decor, ViewUtils.getTopView());
        assertNull(ViewUtils.getDialogRootView());

        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("hi").show();
        View sdkWindow = new FrameLayout(activity);
        sdkWindow.setTag("WALKME_VIEW");
        activity.getWindowManager().addView(sdkWindow, new WindowManager.LayoutParams());
        assertSame(dialog.getWindow().getDecorView(), ViewUtils.getTopView());
        assertSame(dialog.getWindow().getDecorView(), ViewUtils.getDialogRootView());
        assertTrue(ViewUtils.isDialogShowing());
        assertSame(dialog, ViewUtils.getWindowCallback(ViewUtils.getTopView()));

        dialog.dismiss();
        activity.getWindowManager().removeView(sdkWindow);
        assertFalse(ViewUtils.isDialogShowing());
        assertSame(decor, ViewUtils.getRootView());
        assertSame(activity, ViewUtils.getWindowCallback(decor));
    }

    // the app's own listeners read back (the SDK wraps them) and the activity behind a wrapped context
    @Test
    public void listenersAndActivityOfAView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(new ContextThemeWrapper(activity, android.R.style.Theme_Material));
        View.OnTouchListener touch = (v, e) -> false;
        View.OnFocusChangeListener focus = (v, f) -> { };
        TextView.OnEditorActionListener action = (v, id, e) -> false;
        assertNull(ViewUtils.getOnTouchListener(edit));
        edit.setOnTouchListener(touch);
        edit.setOnFocusChangeListener(focus);
        edit.setOnEditorActionListener(action);
        assertSame(touch, ViewUtils.getOnTouchListener(edit));
        assertSame(focus, ViewUtils.getFocusChangeListener(edit));
        assertSame(action, ViewUtils.getEditorActionListener(edit));
        assertSame(activity, ViewUtils.getActivity(edit));
        assertEquals("hi", ViewUtils.getViewText(ViewUtils.findViewByText("hi", wrap(activity, "hi"))));
    }

    private static FrameLayout wrap(Activity activity, String text) {
        FrameLayout frame = new FrameLayout(activity);
        TextView t = new TextView(activity);
        t.setText(text);
        frame.addView(new View(activity));
        frame.addView(t);
        return frame;
    }
}
