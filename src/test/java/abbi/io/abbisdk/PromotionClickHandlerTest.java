package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PromotionClickHandlerTest {

    /**
     * Listener callbacks in call order, written as short strings so one assertion can compare the
     * whole sequence.
     */
    private final List<String> calls = new ArrayList<>();
    private final PromotionClickHandler.ClickListener listener = new PromotionClickHandler.ClickListener() {
        public void onPromotionLink(String link) { calls.add("link " + link); }
        public void onNextStep() { calls.add("next"); }
        public void onPreviousStep() { calls.add("prev"); }
        public void onClickCompleted(String link) { calls.add("done " + link); }
    };

    /**
     * Custom and safe-start links carry their JSON payload as base64 without line breaks after the
     * link prefix.
     */
    private static String b64(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void ctaLinksAreRouted() throws Exception {
        Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        StubServer server = TestSdk.start();
        // The first promo_imp marks campaign 101 as shown at start, which the rest of the test
        // clicks on.
        TestSdk.idleUntil(() -> !CampaignManagerTest.events(server, "promo_imp").isEmpty());
        WMPromotionObject p101 = PromotionManager2.getInstance().getPromotionById(101);
        // "never" on the campaign shown at start is recorded: event, status for the frequency rules, and the CAMPAIGN_WAS_INTERACTED macro
        CampaignManager.getInstance().onPromotionFinished(p101, "abbi://never", 8);
        // CTA id 8 is reported as the string "8" in cta_id, next to the link as clk_type.
        TestSdk.idleUntil(() -> !CampaignManagerTest.events(server, "promo_clk").isEmpty());
        Received clk = CampaignManagerTest.events(server, "promo_clk").get(0);
        assertEquals("abbi://never", clk.param("clk_type"));
        assertEquals("8", clk.param("cta_id"));
        assertEquals("abbi://never", Storage.getInstance().getPromotionStatus(101L));
        assertEquals("true", ExpressionEvaluator.evaluate("CAMPAIGN_WAS_INTERACTED_IN_SESSION([101],ANY)"));
        assertEquals("false", ExpressionEvaluator.evaluate("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION([101],ANY)"));
        List<String> slides = new ArrayList<>();
        // Collects the Slide value of each navigate event so slide buttons can be told apart from
        // listener callbacks.
        EventBus2.getInstance().register((key, data) -> slides.add(data.getString("Slide")), "walkme.sdk.NAVIGATE_BUTTON_PRESSED");

        // Of the five links, prev and wt/step reach the listener as prev and next, nextSlide only
        // posts a "Next" navigate event, none does nothing, and submit completes with its link.
        for (String link : new String[]{"abbi://wt/step/prev", "abbi://wt/step", "abbi://nextSlide", "abbi://none", "abbi://submit"}) {
            PromotionClickHandler.handleClick(3, link, p101, listener);
        }
        assertEquals("[prev, next, done abbi://submit]", calls.toString());
        assertEquals("[Next]", slides.toString());

        // With ctaInternalPackageEnabled true, the custom link's intent is limited to the app's
        // own package.
        PromotionClickHandler.handleClick(4, "abbi://custom/" + b64("{\"url\":\"core://scan\",\"ctaInternalPackageEnabled\":true}"), p101, listener);
        Intent custom = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("core://scan", custom.getDataString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), custom.getPackage());

        // a linked campaign is shown at once and names the campaign that linked it
        PromotionClickHandler.handleClick(5, "abbi://promotion/102", p101, listener);
        TestSdk.idleUntil(() -> CampaignManagerTest.events(server, "promo_imp").size() == 2);
        Received linked = CampaignManagerTest.events(server, "promo_imp").get(1);
        assertEquals("102", linked.param("promotion_id"));
        assertEquals("101", linked.param("triggering_campaign_id"));

        // a safe start opens the app's deep link, then shows its campaign (no step index given)
        CampaignManager.getInstance().dismissCurrent();
        PromotionClickHandler.handleClick(6, "abbi://safestart/" + b64("{\"campaignId\":\"101\",\"url\":\"core://home\"}"), p101, listener);
        assertEquals("core://home", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The campaign is only shown once a decision runs after the deep link has opened.
        CampaignManagerTest.decide();
        TestSdk.idleUntil(() -> CampaignManagerTest.events(server, "promo_imp").size() == 3);
        assertEquals("101", CampaignManagerTest.events(server, "promo_imp").get(2).param("promotion_id"));

        assertTrue(calls.contains("link abbi://promotion/102"));
    }
}
