/*
 * Drives power mode end to end in a Robolectric activity against a stub server. A capture is
 * started, Pay is tapped, and the result is saved as "Pay flow". It is then reopened through the
 * campaign chooser activity for preview, extended in the editor by one step captured on Done, and
 * the saved edits are read back from the request the server received. A second test checks that
 * copying a widget group keeps a nested group's type and its input. The helpers used to start the
 * server, tap, wait and search views come from the two statically imported test classes.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeCaptureTest.*;
import static abbi.io.abbisdk.PowerModeLoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerModeEditTest {

    /**
     * Finds the rows of the latest dialog's list whose adapter item equals the given text, and
     * clicks every one of them; if none matches, nothing is clicked. Idling the main looper
     * afterwards runs the work the click posted, so callers can check its result at once.
     */
    static void clickItem(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (item.equals(dialog.getListView().getAdapter().getItem(i))) shadowOf(dialog).clickOnItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a walk-thru captured in power mode is previewed (its step on screen), a step is added after it and the edits saved
    @Test
    public void capturedWalkThruIsPreviewedAndEdited() throws Exception {
        StubServer server = startWith("apps.json", "\"capture_swt\": true", "\"capture_swt\": false");
        // The two buttons give the capture and the added step real views to tap, and the content
        // is set before the activity is made visible so both are laid out.
        ActivityController<androidx.appcompat.app.AppCompatActivity> app = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).create();
        LinearLayout content = new LinearLayout(app.get());
        Button pay = new Button(app.get()), done = new Button(app.get());
        pay.setText("Pay");
        done.setText("Done");
        content.addView(pay, 300, 120);
        content.addView(done, 300, 120);
        app.get().setContentView(content);
        app.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        enterPowerMode(app.get());

        newCapture(app.get(), 2);
        tap(pay);
        tapMainBubble();
        until(() -> in(SaveCapturePresenter.class));
        saveAs("Pay flow");
        until(() -> capture(server, "walkthrough") != null && in(PowerModeScreen.class));

        tapMainBubble();
        clickText(app.get(), "PREVIEW & EDIT");
        until(() -> in(ActivityLaunchTask.class));
        // The chooser is built from the intent that the app activity started, so it receives
        // whatever that intent carried.
        ActivityController<WMPromotionsActivity> chooser = Robolectric.buildActivity(WMPromotionsActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
        ListView campaigns = find(chooser.get().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // Clicks every campaign row named "Pay flow"; each adapter item is cast to
        // WMPromotionObject to read its name.
        for (int i = 0; i < campaigns.getAdapter().getCount(); i++) {
            if ("Pay flow".equals(((WMPromotionObject) campaigns.getAdapter().getItem(i)).getName())) campaigns.performItemClick(null, i, 0);
        }
        // Closing the chooser and pausing then resuming the app activity brings it back to the
        // front, where the test waits for the promotion to show.
        chooser.pause().stop().destroy();
        app.pause().resume();
        until(() -> CampaignManager.getInstance().isPromotionShowing());

        tapMainBubble();
        clickItem("Edit Walk-Thru");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog that is showing and lists "Add step after", rather than the one just
        // confirmed.
        until(() -> ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains("Add step after"));
        clickItem("Add step after");
        until(() -> in(StepCapturePresenter.class));
        tap(done);
        until(() -> in(StepEditController.class));
        tapMainBubble();
        clickItem("Save all edits");
        until(() -> !server.received("private/apps/3001/promotions").isEmpty());
        // The saved promotion arrives Base64-encoded in the content parameter; decoding with flag
        // 0 (the default alphabet) and reading it as UTF-8 gives JSON whose steps array must hold
        // two entries.
        JSONObject saved = new JSONObject(new String(android.util.Base64.decode(
                server.received("private/apps/3001/promotions").get(0).param("content"), 0), "UTF-8"));
        assertEquals(2, saved.getJSONArray("steps").length());
    }

    // a step added beside one whose canvas holds a survey group copies the group with its input
    @Test
    public void copiedCanvasKeepsItsGroups() throws Exception {
        // The canvas holds one group widget of type survey-item which nests a rate input, so the
        // assertions reach two levels into the copy's JSON.
        WidgetGroup canvas = new WidgetGroup(new JSONObject("{\"style\":{},\"widgets\":{\"0\":{\"type\":\"group\",\"groupType\":\"survey-item\","
                + "\"widgets\":{\"0\":{\"type\":\"input\",\"inputType\":\"rate\"}}}}}"), 1, 0);
        // The copy constructor is given the canvas, and its toJson output is read back at the same
        // keys.
        JSONObject group = new WidgetGroup(canvas).toJson().getJSONObject("widgets").getJSONObject("0");
        assertEquals("survey-item", group.getString("groupType"));
        assertEquals("rate", group.getJSONObject("widgets").getJSONObject("0").getString("inputType"));
    }
}
