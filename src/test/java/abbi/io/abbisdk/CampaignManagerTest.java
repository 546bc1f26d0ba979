/*
 * Tests that a campaign is shown, clicked and then held back by its in-session cap, and that an
 * API trigger shows a second campaign. The activity exists before the SDK starts, so the first
 * decide pass has a screen to draw on. Its static helpers events, decide and findButton are reused
 * by other test classes.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xhdpi")
public class CampaignManagerTest {

    /**
     * Returns the requests received on "events" whose type parameter matches, in arrival order;
     * other tests in the package call it with their own server.
     */
    static List<Received> events(StubServer server, String type) {
        return server.received("events").stream().filter(r -> type.equals(r.param("type"))).collect(Collectors.toList());
    }

    /** Runs one decide pass on the realtime queue and the main looper work it posts. */
    static void decide() throws InterruptedException {
        // The marker is posted after the work decideNow queues, so once it has run that earlier
        // work has run too, provided the queue runs in posting order; the final idleUntil lets the
        // main looper run the UI work that work posted.
        CampaignManager.getInstance().decideNow();
        AtomicBoolean done = new AtomicBoolean();
        PromotionRealtimeManager.getInstance().getRealtimeDataQueue().post(() -> done.set(true));
        TestSdk.idleUntil(done::get);
        TestSdk.idleUntil(() -> true);
    }

    /**
     * Depth-first search in child order that returns the first ButtonView, or null; the loop
     * condition checks for ViewGroup on each step, so a leaf view never enters the loop.
     */
    static ButtonView findButton(View view) {
        if (view instanceof ButtonView) return (ButtonView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ButtonView found = findButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void staticCampaignShownClickedThenCappedAndApiTriggerShowsItsCampaign() throws Exception {
        // Built before the SDK starts, so a screen is already showing when the first campaign is
        // decided.
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        StubServer server = TestSdk.start();
        TestSdk.idleUntil(() -> !events(server, "promo_imp").isEmpty());
        // Campaign 101 is the static one, shown on start without any trigger.
        assertEquals("101", events(server, "promo_imp").get(0).param("promotion_id"));

        // drawn in the definition's language; the style's 14px text is 14sp, 28 pixels at xhdpi
        View root = activity.getWindow().getDecorView();
        TestSdk.idleUntil(() -> Ui.text(root, "D'accord") != null);
        assertNotNull(Ui.text(root, "Bienvenue dans Core"));
        // The 0.01 tolerance only absorbs float rounding; 14sp at xhdpi's density of 2 is 28
        // pixels.
        assertEquals(28f, Ui.text(root, "Tap OK to get started.").getTextSize(), 0.01f);
        findButton(root).performClick();
        // Waits for the server to have the events the click produces before reading them.
        server.await("events", 2, 5000);
        TestSdk.idleUntil(() -> !events(server, "promo_clk").isEmpty());
        Received clk = events(server, "promo_clk").get(0);
        assertEquals("101", clk.param("promotion_id"));
        assertEquals("abbi://ok", clk.param("clk_type"));
        assertEquals("1", clk.param("cta_id"));
        // After the click the campaign's view is removed from the window.
        TestSdk.idleUntil(() -> Ui.find(root, ClickablePromotionView.class).isEmpty());

        // in-session cap 1: the static campaign is not shown again
        decide();
        // A second pass shows the cap holds across repeated decisions, not just once.
        decide();
        assertEquals(1, events(server, "promo_imp").size());

        // The "tips" trigger shows campaign 102 as the second impression, and the manager then
        // holds it as the current promotion.
        ABBI.trigger("tips");
        TestSdk.idleUntil(() -> events(server, "promo_imp").size() == 2);
        assertEquals("102", events(server, "promo_imp").get(1).param("promotion_id"));
        assertNotNull(CampaignManager.getInstance().getCurrentPromotion());
    }
}
