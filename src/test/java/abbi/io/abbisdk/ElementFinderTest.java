/*
 * Tests the round trip between capturing a view and finding it again: a view is described by
 * ElementCapture, wrapped into a FeatureElement the way the server returns it, and handed to
 * ElementFinder, which must return the same view instance. useFeMethod swaps the inspector's app
 * definition through reflection to choose capture version 1 or 2, and that choice holds for every
 * later capture and lookup until it is changed. The tests cover matching by id, text, regular
 * expression and index path, list and RecyclerView items, views on a dialog, and views that must
 * be scrolled into sight before they count as visible.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElementFinderTest {

    /**
     * Builds a fixed screen in pixel sizes: a button with an id, a label, two identical images
     * told apart only by position, a list with an id, an id-less list behind a spacer, and a
     * RecyclerView far taller than its box.
     */
    public static class ListActivity extends Activity {
        Button button;
        TextView label;
        ImageView image1, image2;
        ListView list, plainList;
        androidx.recyclerview.widget.RecyclerView recycler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            button = new Button(this);
            button.setId(android.R.id.button1);
            button.setText("Buy now");
            label = new TextView(this);
            label.setText("Hello");
            image1 = new ImageView(this);
            image2 = new ImageView(this);
            list = new ListView(this);
            list.setId(android.R.id.list);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"A", "B", "C"}));
            root.addView(button, 300, 60);
            root.addView(label, 300, 40);
            root.addView(image1, 40, 40);
            root.addView(image2, 40, 40);
            root.addView(list, 300, 100);
            // This list has no id, and the 10-pixel spacer before it in its box means it can only
            // be told apart by its place in the hierarchy.
            plainList = new ListView(this);
            plainList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"D", "E"}));
            LinearLayout box = new LinearLayout(this);
            box.addView(new View(this), 10, 10);
            box.addView(plainList, 300, 60);
            root.addView(box, 300, 60);
            recycler = new androidx.recyclerview.widget.RecyclerView(this);
            recycler.setId(android.R.id.summary);
            recycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
            recycler.setAdapter(new androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
                public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    TextView row = new TextView(parent.getContext());
                    row.setLayoutParams(new ViewGroup.LayoutParams(300, 30));
                    return new androidx.recyclerview.widget.RecyclerView.ViewHolder(row) { };
                }
                public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText("Row " + position);
                }
                // 30 rows of 30 pixels need 900 pixels in a 100-pixel view, so only the first few
                // rows are attached and row 22 needs a scroll.
                public int getItemCount() { return 30; }
            });
            root.addView(recycler, 300, 100);
            setContentView(root);
        }
    }

    /**
     * Static so the SDK starts once for the whole class rather than before each test.
     */
    private static boolean started;
    private ListActivity activity;

    @Before
    public void setUp() throws Exception {
        if (!started) {
            TestSdk.start();
            started = true;
        }
        activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        // Runs layout and the adapters so the list and recycler rows exist as children before they
        // are captured.
        shadowOf(Looper.getMainLooper()).idle();
        // find locates in the inspector's current activity, so each test's fresh activity must be
        // set as current.
        AppInspector.getInstance().setCurrentActivity(activity);
    }

    /**
     * Replaces the inspector's app definition with one whose element filter sets only
     * native.fe_method; it writes private fields, so a rename of feFlags or appConfig breaks it at
     * run time.
     */
    static void useFeMethod(int method) throws Exception {
        AppDefinition config = new AppDefinition();
        Field flags = AppDefinition.class.getDeclaredField("feFlags");
        flags.setAccessible(true);
        flags.set(config, new ElementFilter(new JSONObject("{\"native\":{\"fe_method\":" + method + "}}")));
        Field f = AppInspector.class.getDeclaredField("appConfig");
        f.setAccessible(true);
        f.set(AppInspector.getInstance(), config);
    }

    /** Captures the view and stores it as the server would send it back. */
    static FeatureElement stored(View view, String feFlags) throws Exception {
        ElementDescription d = ElementCapture.describeView(view, true);
        assertNotNull(d);
        // The description goes in as a JSON string under "data" and optional fe_flags rules beside
        // it, matching what the FeatureElement constructor reads.
        JSONObject j = new JSONObject().put("id", "1").put("data", d.toJson().toString());
        if (feFlags != null) j.put("fe_flags", new JSONObject(feFlags));
        return new FeatureElement(j);
    }

    /**
     * Returns null both when nothing matches and when a result carries no view.
     */
    static View find(FeatureElement fe) {
        ElementResult r = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), fe, false, true);
        return r != null ? r.getView() : null;
    }

    @Test
    public void v2CaptureRoundTripFindsTheSameViews() throws Exception {
        useFeMethod(2);
        View itemB = activity.list.getChildAt(1);
        View[] views = {activity.button, activity.label, activity.image1, activity.image2, itemB, activity.recycler.getChildAt(2)};
        for (View v : views) {
            FeatureElement fe = stored(v, null);
            // The capture version follows the fe_method chosen by useFeMethod.
            assertEquals(2, fe.getDescription().getVersion());
            ElementResult r = ElementFinder.locateElement(activity, fe, false, true);
            assertNotNull(v.toString(), r);
            // assertSame requires the exact instance, not just an equal view.
            assertSame(v, r.getView());
            assertTrue(r.isVisible());
        }
        FeatureElement item = stored(itemB, null);
        assertEquals(1, item.getDescription().getViewPositionInList());
        assertNotNull(item.getDescription().getListDesc());
        // the copy keeps the xpath and the list anchor
        assertSame(itemB, find(new FeatureElement(item)));
    }

    @Test
    public void v2MatchingRules() throws Exception {
        useFeMethod(2);
        // All elements are captured before the views change, so they hold the old text and
        // position.
        FeatureElement byId = stored(activity.button, null);
        FeatureElement byRegex = stored(activity.button, "{\"native\":{\"text_match_regex\":\"Buy.*\"}}");
        FeatureElement wrongRegex = stored(activity.button, "{\"native\":{\"text_match_regex\":\"Sell.*\"}}");
        FeatureElement ignoreText = stored(activity.label, "{\"native\":{\"ignore_text\":true}}");
        FeatureElement byText = stored(activity.label, null);
        FeatureElement labelRegex = stored(activity.label, "{\"native\":{\"text_match_regex\":\"H.*\"}}");
        // byId still matches by the button's id, and the Buy.* pattern accepts the new text.
        activity.button.setText("Buy later");
        assertSame(activity.button, find(byId));
        assertSame(activity.button, find(byRegex));
        // A regex that fails to match rules the button out even though its id still matches.
        assertNull(find(wrongRegex));
        // the label moved: no longer at its index path, found again by class and text
        ((ViewGroup) activity.label.getParent()).addView(new View(activity), 1);
        assertSame(activity.label, find(byText));
        // its text changed: found at its xpath (same-class siblings counted) by the pattern
        activity.label.setText("Hi");
        assertSame(activity.label, find(labelRegex));
        activity.label.setText("Bye");
        // Without a pattern, changed text means no match; with ignore_text the label is found
        // anyway.
        assertNull(find(byText));
        assertSame(activity.label, find(ignoreText));
    }

    @Test
    public void v1CaptureRoundTripFindsTheSameViews() throws Exception {
        useFeMethod(1);
        View[] views = {activity.button, activity.label, activity.list.getChildAt(2), activity.plainList.getChildAt(1)};
        FeatureElement[] stored = new FeatureElement[views.length];
        for (int i = 0; i < views.length; i++) {
            stored[i] = stored(views[i], null);
            assertEquals(1, stored[i].getDescription().getVersion());
        }
        // found again on a later screen of the same activity class
        ListActivity later = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppInspector.getInstance().setCurrentActivity(later);
        View[] again = {later.button, later.label, later.list.getChildAt(2), later.plainList.getChildAt(1)};
        for (int i = 0; i < views.length; i++) {
            // The message names the view so a failing lookup shows which one it was.
            assertSame(again[i].toString(), again[i], find(stored[i]));
        }
        // a RecyclerView row captured further down is scrolled to on a later screen whose list is at its top
        later.recycler.scrollToPosition(22);
        shadowOf(Looper.getMainLooper()).idle();
        // Captured while row 22 is on screen, so its description records its place in the scrolled
        // list.
        FeatureElement row = stored(Ui.text(later.recycler, "Row 22"), null);
        ListActivity third = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppInspector.getInstance().setCurrentActivity(third);
        // The third activity's list is at its top: the first lookup, asked to scroll, returns a
        // result without a view yet.
        assertNull(ElementFinder.locateElement(third, row, true, true).getView());
        // Two seconds of main looper time let the list scroll to the row, after which a lookup
        // finds it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("Row 22", ((TextView) find(row)).getText().toString());
    }

    @Test
    public void elementOnADialogIsFoundOnTheDialog() throws Exception {
        // An AlertDialog shown over the activity; its positive button lives in the dialog's
        // window, not the activity's.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setMessage("Sure?").setPositiveButton("Yes", null).show();
        shadowOf(Looper.getMainLooper()).idle();
        View yes = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // This tag is what marks the view as on a dialog, and the capture records it, as
        // isOnDialog then shows.
        yes.setTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog, true);
        // Both capture versions must find the button on the dialog.
        for (int method = 1; method <= 2; method++) {
            useFeMethod(method);
            FeatureElement fe = stored(yes, null);
            assertTrue(fe.getDescription().isOnDialog());
            ElementResult r = ElementFinder.locateElement(activity, fe, false, true);
            assertSame("method " + method, yes, r.getView());
            assertTrue(r.isVisible());
        }
    }

    @Test
    public void offScreenElementIsScrolledIntoView() throws Exception {
        useFeMethod(2);
        // an element out of sight with no scrolling parent: not shown, and later scrolls still happen
        activity.label.setTranslationY(5000);
        assertFalse(ElementFinder.locateElement(activity, stored(activity.label, null), true, true).isVisible());
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new View(activity), 300, 400);
        Button far = new Button(activity);
        far.setText("Far away");
        column.addView(far, 300, 60);
        scroll.addView(column);
        // The ScrollView is 100 pixels tall and its column starts with a 400-pixel spacer, so the
        // button begins below the visible area.
        activity.setContentView(scroll, new ViewGroup.LayoutParams(300, 100));
        shadowOf(Looper.getMainLooper()).idle();
        FeatureElement fe = stored(far, null);
        // The first lookup reports it not visible and asks for a scroll; after the looper runs,
        // scrollY is positive and a second lookup reports it visible.
        assertFalse(ElementFinder.locateElement(activity, fe, true, true).isVisible());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scroll.getScrollY() > 0);
        assertTrue(ElementFinder.locateElement(activity, fe, true, true).isVisible());
    }
}
