/*
 * Checks Preview & Edit: opening it fetches the protected campaign list and starts the list
 * activity. Choosing an id that is not in the store still reports a selection, and choosing
 * campaign 101 from the list plays it in preview mode. Stopping the preview from the bubble's menu
 * returns to the power mode menu and sends a stop event. pmAction is also used by the integration
 * test to look for pm events.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeCaptureTest.until;
import static abbi.io.abbisdk.PowerModeLoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerModePreviewTest {

    /**
     * True when any pm_events request has the given action and, unless promotionId is null, the
     * given promotion_id; a null id matches any campaign.
     */
    static boolean pmAction(StubServer server, String action, String promotionId) {
        for (Received r : server.received("pm_events")) {
            if (action.equals(r.param("action")) && (promotionId == null || promotionId.equals(r.param("promotion_id")))) return true;
        }
        return false;
    }

    @Test
    public void previewPlaysTheChosenCampaignUntilStopped() throws Exception {
        StubServer server = TestSdk.start();
        ActivityController<androidx.appcompat.app.AppCompatActivity> app = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();
        enterPowerMode(app.get());

        tapMainBubble();
        clickText(app.get(), "PREVIEW & EDIT");
        until(() -> in(ActivityLaunchTask.class));
        // The campaign list has been fetched before the chooser activity is started.
        assertFalse(server.received("protected/promotions").isEmpty());
        Intent list = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("activity_state", 0));

        // a chosen campaign that is no longer in the store plays nothing
        Bundle gone = new Bundle();
        gone.putInt("state", 1);
        gone.putLongArray("promotions", new long[]{999});
        EventBus2.getInstance().post("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", gone);
        until(() -> pmAction(server, "preview_selected", null));

        // the campaign list: picking "Welcome popup" (101) closes it and plays the campaign in preview mode
        server.clearReceived();
        ActivityController<WMPromotionsActivity> chooser = Robolectric.buildActivity(WMPromotionsActivity.class, list).setup();
        ListView campaigns = find(chooser.get().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // Stays -1 if no list item has id 101.
        int position = -1;
        for (int i = 0; i < campaigns.getAdapter().getCount(); i++) {
            if (((abbi.io.abbisdk.model.WMPromotionObject) campaigns.getAdapter().getItem(i)).getPromotionId() == 101) position = i;
        }
        campaigns.performItemClick(null, position, 0);
        chooser.pause().stop().destroy();
        app.pause().resume();
        // The impression event for 101 must carry mode "pm_preview".
        until(() -> pmAction(server, "preview_selected", "101") && server.received("events").stream()
                .anyMatch(r -> "promo_imp".equals(r.param("type")) && "101".equals(r.param("promotion_id")) && "pm_preview".equals(r.param("mode"))));

        // bubble -> preview menu -> Stop Preview: back to the power mode menu
        tapMainBubble();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stop Preview is expected as the last item of the preview menu.
        int stop = menu.getListView().getAdapter().getCount() - 1;
        assertEquals("Stop Preview", menu.getListView().getAdapter().getItem(stop));
        shadowOf(menu).clickOnItem(stop);
        shadowOf(Looper.getMainLooper()).idle();
        // The state returns to PowerModeScreen within one idle, while the stop_preview event is
        // waited for, since it may arrive later.
        assertTrue(in(PowerModeScreen.class));
        until(() -> pmAction(server, "stop_preview", "101"));
    }
}
