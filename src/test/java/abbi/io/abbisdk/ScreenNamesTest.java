package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenNamesTest {

    // a pager moved to its next page (as a tab does), then a tap on a row of the list there: each screen gets its name
    @Test
    public void pagerPageAndListRowScreenNames() throws Exception {
        StubServer server = TestSdk.start();
        TouchAndPageMapperTest.PagerActivity activity = Robolectric.buildActivity(TouchAndPageMapperTest.PagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the pager to its second page, as tapping a tab would.
        activity.pager.setCurrentItem(1);
        // Robolectric draws no frames: run the two in which the pager's scroll ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.pager.computeScroll();
        activity.pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page's screen name ends in its index, #1.
        TestSdk.idleUntil(() -> screens(server).contains("PagerActivity/TabLayout#1"));
        MappingActivityTest.tap(activity.list.getChildAt(1));
        // Only the prefix of the list row's name is checked.
        TestSdk.idleUntil(() -> screens(server).stream().anyMatch(s -> s.startsWith("PagerActivity/ListLayout#")));
    }

    /**
     * Returns the to_view of every view_transition event, in the order received.
     */
    static List<String> screens(StubServer server) {
        List<String> list = new ArrayList<>();
        for (Received r : server.received("events")) if ("view_transition".equals(r.param("type"))) list.add(r.param("to_view"));
        return list;
    }
}
