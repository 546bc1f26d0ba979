/*
 * Checks how TouchAndPageMapper reports touches and watches pagers once the SDK has started. The
 * first test attaches a MappingWatcher with a capturing listener to a list activity and checks
 * direct, delayed and ignored touches. It then detaches the watcher and opens a dialog: once the
 * activity loses focus, the dialog's buttons get the mapper as their touch listener, and a tap
 * reaches the server as one interaction. The second test builds PagerActivity twice and checks
 * that after refresh each pager has the mapper as its only page-change listener.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchAndPageMapperTest {

    @Test
    public void captureListenerDialogsAndIgnoredTouches() throws Exception {
        StubServer server = TestSdk.start();
        ElementFinderTest.ListActivity activity = Robolectric.buildActivity(ElementFinderTest.ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Object> mapped = new ArrayList<>();
        // Each mapped view is added followed by its tap flag, so the list grows in pairs.
        TouchAndPageMapper.MappingListener capture = new TouchAndPageMapper.MappingListener() {
            public void onViewMapped(View view, boolean tap) { mapped.add(view); mapped.add(tap); }
            public boolean onViewTouched(View view, int x, int y, boolean onDialog) { return false; }
        };
        // The watcher has to be attached before the taps below, and it is detached before the
        // dialog part, which expects its tap to reach the server.
        MappingWatcher watcher = new MappingWatcher(activity, R.id.abbi_ViewsMapperAndTouchListener_onTouch, ViewUtils.getScreenSize(), capture);
        watcher.attach();

        // a capture view is active: a tap on a plain view is handed over at once, one in a list after a moment
        MappingActivityTest.tap(activity.button);
        assertEquals(java.util.Arrays.asList(activity.button, true), mapped);
        View item = activity.list.getChildAt(0);
        MappingActivityTest.tap(item);
        // Right after the row tap only the button's pair is present; after 150 ms of looper time
        // the row's pair follows as entries 2 and 3.
        assertEquals(2, mapped.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(java.util.Arrays.asList(item, true), mapped.subList(2, 4));
        // a touch the SDK's own overlay marked as ignored is not reported
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // ignoreEvent is given this exact event object, and dispatching that same instance leaves
        // mapped at four entries.
        TouchAndPageMapper.getInstance().ignoreEvent(down);
        activity.button.dispatchTouchEvent(down);
        assertEquals(4, mapped.size());
        watcher.detach();

        // Earlier requests are cleared so that the interaction count below covers only the dialog
        // tap.
        server.clearReceived();

        // a dialog: its views are mapped once the activity loses focus, and a tap on them is reported
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Sure?").setPositiveButton("Yes", null).show();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering the focus loss through the window callback is what leads to the dialog's
        // views being mapped.
        activity.getWindow().getCallback().onWindowFocusChanged(false);
        Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button must now have the mapper as its touch listener and carry the
        // on-dialog tag set to TRUE.
        assertSame(TouchAndPageMapper.getInstance(), ViewUtils.getOnTouchListener(yes));
        assertEquals(Boolean.TRUE, yes.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog));
        MappingActivityTest.tap(yes);
        TestSdk.idleUntil(() -> !MappingActivityTest.interactions(server).isEmpty());
        assertEquals(1, MappingActivityTest.interactions(server).size());
        assertEquals("BUTTON", MappingActivityTest.interactions(server).get(0).param("element"));
    }

    /**
     * A two-page pager whose first page is a Button and whose second is a ListView of three rows;
     * list stays null until page 1 is instantiated.
     */
    public static class PagerActivity extends android.app.Activity {
        androidx.viewpager.widget.ViewPager pager;
        android.widget.ListView list;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pager = new androidx.viewpager.widget.ViewPager(this);
            pager.setAdapter(new androidx.viewpager.widget.PagerAdapter() {
                public int getCount() { return 2; }
                public boolean isViewFromObject(View view, Object o) { return view == o; }
                public Object instantiateItem(android.view.ViewGroup container, int position) {
                    // The assignment inside the conditional stores the ListView in list, and the
                    // identity check then gives only that page the adapter.
                    View page = position == 0 ? new Button(container.getContext()) : (list = new android.widget.ListView(container.getContext()));
                    if (list == page) list.setAdapter(new android.widget.ArrayAdapter<>(container.getContext(), android.R.layout.simple_list_item_1, new String[]{"A", "B", "C"}));
                    container.addView(page);
                    return page;
                }
            });
            setContentView(pager);
        }
    }

    /**
     * Reads ViewPager's private listener list by reflection; the field may be null before any
     * listener is added, and an empty list is returned in that case.
     */
    static List<?> pageListeners(androidx.viewpager.widget.ViewPager pager) throws Exception {
        java.lang.reflect.Field f = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        f.setAccessible(true);
        List<?> list = (List<?>) f.get(pager);
        return list != null ? list : new ArrayList<>();
    }

    @Test
    public void everyViewPagerIsWatchedOnce() throws Exception {
        TestSdk.start();
        // Two rounds, each with a fresh activity, show that refresh leaves exactly one mapper
        // entry on each new pager; each activity is destroyed before the next one is built.
        for (int i = 0; i < 2; i++) {
            org.robolectric.android.controller.ActivityController<PagerActivity> c = Robolectric.buildActivity(PagerActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            TouchAndPageMapper.getInstance().refresh();
            assertEquals("pager " + i, java.util.Collections.singletonList(TouchAndPageMapper.getInstance()), pageListeners(c.get().pager));
            c.pause().stop().destroy();
        }
    }
}
