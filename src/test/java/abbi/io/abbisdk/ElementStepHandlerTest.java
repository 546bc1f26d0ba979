package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;


import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElementStepHandlerTest {

    /**
     * Builds a step of type 0 whose "elementid" 1 refers to the only key "1" in its elements map.
     * The map entry carries the captured element data string.
     */
    private static JSONObject step(int startPoint, String elementData) throws Exception {
        return new JSONObject().put("stepType", 0).put("elementid", 1).put("startPointSegmentId", startPoint)
                .put("elements", new JSONObject().put("1", new JSONObject().put("id", "1").put("name", "scan").put("data", elementData)));
    }

    @Test
    public void elementStepsSpotlightTheCapturedViewAndTheWalkthroughEndsWithOk() throws Exception {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button scan = new Button(activity);
        scan.setText("Scan");
        scan.setId(android.R.id.button1);
        layout.addView(scan);
        activity.setContentView(layout);
        StubServer server = WalkthroughPlayerTest.start();
        // Captures the live Scan button with WalkthroughElement and keeps only its "artifact_data"
        // string, so each step targets this exact view.
        String captured = new WalkthroughElement(scan, activity).toJson().getString("artifact_data");

        // Campaign 310 of class WALKTHROUGH has two steps with the same target, the first with
        // startPointSegmentId 1 and the second with -1.
        JSONObject json = new JSONObject().put("_id", 310).put("cls", "WALKTHROUGH").put("version", 1).put("trigger", 1).put("enabled", true)
                .put("steps", new JSONArray().put(step(1, captured)).put(step(-1, captured)));
        WMPromotionObject tour = WMPromotionObject.promotionWithData(json);
        CampaignManager.getInstance().presentCampaign(tour, CampaignTrigger.TriggerType.STATIC);
        // Polls until exactly one step impression has reached the server before the first one is
        // inspected.
        WalkthroughPlayerTest.runUntil(() -> WalkthroughPlayerTest.events(server, "step_imp").size() == 1);
        assertEquals("Spotlight", WalkthroughPlayerTest.events(server, "step_imp").get(0).param("content_type"));
        assertEquals("310", WalkthroughPlayerTest.events(server, "promo_imp").get(0).param("promotion_id"));

        // the step's CTA moves on; after the last step the walkthrough ends with "ok"
        CampaignManager.getInstance().onPromotionFinished(tour, "abbi://wt/step", 1);
        WalkthroughPlayerTest.runUntil(() -> WalkthroughPlayerTest.events(server, "step_imp").size() == 2);
        CampaignManager.getInstance().onPromotionFinished(tour, "abbi://wt/step", 1);
        WalkthroughPlayerTest.runUntil(() -> !WalkthroughPlayerTest.events(server, "promo_clk").isEmpty());
        assertEquals("abbi://ok", WalkthroughPlayerTest.events(server, "promo_clk").get(0).param("clk_type"));
    }
}
