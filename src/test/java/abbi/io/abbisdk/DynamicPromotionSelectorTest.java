/*
 * Checks the dynamic campaign chosen from the loaded definition: it is held back while the
 * realtime rules reject a new user, is shown once those are bypassed after a quiet spell, and is
 * not chosen again once shown.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DynamicPromotionSelectorTest {

    @Test
    public void happyMomentIsShownAfterAQuietSpellAndNotPickedAgain() throws Exception {
        Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        StubServer server = WalkthroughPlayerTest.start(); // the dynamic list is built once all are loaded
        // The selector picked campaign 304, and its view statistics name the Checkout screen.
        assertEquals(304, PromotionManager2.getInstance().getDynamicPromotion().getPromotionId());
        assertEquals("Checkout", PromotionManager2.getInstance().getPromoData().getUriStatistics().get(304).get(0).getViewPath());

        // an impression and a user event, then a quiet spell of 1.5 s, as the decider reads it (whole seconds)
        PromotionRealtimeManager.getInstance().updateLastImpressionTimestamp2(0, null);
        PromotionRealtimeManager.getInstance().updateLastSampledTimestamp();
        // Waits until at least 1.5 seconds have passed since the later of the last event and the
        // last user activity, in whole-second time as the decider measures it.
        TestSdk.idleUntil(() -> {
            PromotionRealtimeManager.ImpressionCounters counters = PromotionRealtimeManager.getInstance().getCounters();
            return ActivityHelper.currentTimeSeconds() - Math.max(counters.getLastEventTime(), counters.getLastUserActivityTime()) >= 1.5;
        });
        CampaignManagerTest.decide();
        assertEquals(0, WalkthroughPlayerTest.events(server, "promo_imp").size()); // a new user (< 12 h) gets none
        // Bypassing the realtime checks lets the next pass show campaign 304 despite the new-user
        // rule.
        PromotionRealtimeManager.getInstance().bypassRealtimeAlgo();
        CampaignManagerTest.decide();
        TestSdk.idleUntil(() -> !WalkthroughPlayerTest.events(server, "promo_imp").isEmpty());
        Received imp = WalkthroughPlayerTest.events(server, "promo_imp").get(0);
        assertEquals("304", imp.param("promotion_id"));

        // Recomputing after the impression leaves no dynamic campaign, so a shown one is not
        // picked again.
        PromotionManager2.getInstance().updateDynamicPromotions();
        assertNull(PromotionManager2.getInstance().getDynamicPromotion());
    }
}
