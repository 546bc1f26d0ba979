package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CampaignManagerTest {

    @Test
    public void staticCampaignIsShownOnStartAndReported() throws Exception {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        StubServer server = TestSdk.start();
        TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> "promo_imp".equals(r.param("type"))));
        Received imp = server.received("events").stream().filter(r -> "promo_imp".equals(r.param("type"))).findFirst().get();
        assertEquals("101", imp.param("promotion_id"));
    }
}
