package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClickablePromotionViewTest {

    // start -> campaign 101 drawn on the activity with its French texts -> OK -> cta event, popup removed
    @Test
    public void popupShownTranslatedAndClosedByItsButton() throws Exception {
        StubServer server = TestSdk.start();
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestSdk.idleUntil(() -> Ui.text(root, "D'accord") != null);
        assertNotNull(Ui.text(root, "Bienvenue dans Core"));
        assertNotNull(Ui.text(root, "Tap OK to get started."));
        assertEquals(1, Ui.find(root, ClickablePromotionView.class).size());

        Ui.text(root, "D'accord").performClick();
        TestSdk.idleUntil(() -> Ui.find(root, ClickablePromotionView.class).isEmpty());
        TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> "promo_clk".equals(r.param("type"))
                && "abbi://ok".equals(r.param("clk_type")) && "1".equals(r.param("cta_id")) && "101".equals(r.param("promotion_id"))));
    }
}
