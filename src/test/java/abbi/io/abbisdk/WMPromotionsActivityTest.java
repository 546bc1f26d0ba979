/*
 * Exercises the power-mode promotions activity in each mode that the activity_state extra selects:
 * previewing campaigns (1), simulating campaigns and goals (2), app info (3) and picking captured
 * elements or screens (5). Setup loads three promotions and two label paths into the shared data
 * store and registers the test itself on the event bus for every key the activity may post. Each
 * test finds lists by their adapter type, clicks rows, then drives the activity to destruction and
 * reads the single bus post and its bundle. The listener is removed after each test, so no test
 * sees another's posts.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WMPromotionsActivityTest implements EventBus2.EventBusListener {

    /**
     * Bus keys in arrival order; each index matches the same index in bundles.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();

    @Override
    public void onBusEvent(String key, Bundle data) {
        keys.add(key);
        bundles.add(data);
    }

    /**
     * Static and started only while null, so the SDK is brought up once and shared by later tests.
     */
    private static abbi.io.stubserver.StubServer server;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = TestSdk.start(); // power mode runs in a started SDK (Storage, UserData)
        // Every key the activity may post is registered, so an unexpected post shows up in keys
        // and fails the one-post check in closeAndGet.
        EventBus2.getInstance().register(this, "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", "walkme.sdk.KEY_SEND_LOGS", "walkme.sdk.KEY_SYNC_APP");
        ArrayList<WMPromotionObject> promotions = new ArrayList<>();
        // The filter counts rely on this mix: one promotion of each of three types, two enabled
        // and one not, and labels 1, none and 2.
        promotions.add(promo(11, "Welcome tour", "WALKTHROUGH", true, "[1]"));
        promotions.add(promo(12, "Summer sale", "PROMOTION_BUILDER", false, "[]"));
        promotions.add(promo(13, "Rate us", "SURVEY", true, "[2]"));
        AppDataStore.getInstance().setPromotions(promotions);
        // These paths give the names the filter panel shows for label ids 1 and 2.
        AppDataStore.getInstance().setPaths(new ArrayList<>(Arrays.asList(new CapturedItem("1", new JSONObject("{\"id\":1,\"name\":\"Onboarding\"}")),
                new CapturedItem("2", new JSONObject("{\"id\":2,\"name\":\"Beta (internal)\"}")))));
    }

    @After
    public void tearDown() {
        EventBus2.getInstance().unregister(this);
    }

    /**
     * name and cls are pasted into the JSON unescaped, so they must hold no double quote; labels
     * is raw JSON array text.
     */
    private static WMPromotionObject promo(long id, String name, String cls, boolean enabled, String labels) throws Exception {
        return new WMPromotionObject(new JSONObject("{\"_id\":" + id + ",\"name\":\"" + name + "\",\"cls\":\"" + cls
                + "\",\"enabled\":" + enabled + ",\"campaign_labels\":" + labels + "}"));
    }

    private ActivityController<WMPromotionsActivity> open(int state) {
        // The activity_state extra selects which mode the activity opens in.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", state);
        return Robolectric.buildActivity(WMPromotionsActivity.class, intent).setup();
    }

    /** The activity finishes itself; the bus post is made once it is destroyed. */
    private Bundle closeAndGet(ActivityController<WMPromotionsActivity> controller, String key) {
        assertTrue(controller.get().isFinishing());
        // Destruction is driven by hand, and the looper is idled so that the post made on destroy
        // is delivered before keys is read.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one post of the expected key; a second post or a different key fails here.
        assertEquals(Arrays.asList(key), keys);
        return bundles.get(0);
    }

    /**
     * Pre-order, depth-first walk that includes the root itself when it matches the type.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static ListView listWith(View root, Class<?> adapterType) {
        for (ListView lv : find(root, ListView.class)) {
            if (adapterType.isInstance(lv.getAdapter())) return lv;
        }
        // The error names the adapter type, so a missing list is easy to identify.
        throw new AssertionError("no list of " + adapterType.getSimpleName());
    }

    private static void click(ListView lv, int position) {
        // The row view is freshly built by the adapter rather than taken from the screen; the
        // click carries the position and the adapter's id for it.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Every item is cast to a promotion, so this only suits lists of promotions.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((WMPromotionObject) adapter.getItem(i)).getName());
        return names;
    }

    @Test
    public void previewListPicksACampaign() {
        ActivityController<WMPromotionsActivity> controller = open(1);
        ListView list = listWith(controller.get().getWindow().getDecorView(), PromotionAdapter.class);
        // All three promotions are listed in store order, including the disabled one.
        assertEquals(Arrays.asList("Welcome tour", "Summer sale", "Rate us"), names(list.getAdapter()));
        click(list, 1);
        Bundle data = closeAndGet(controller, "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN");
        assertEquals(1, data.getInt("state"));
        // Row 1 is Summer sale, id 12; the state echoes the preview mode.
        assertArrayEquals(new long[]{12}, data.getLongArray("promotions"));
    }

    @Test
    public void backWithoutChoicePostsGone() {
        ActivityController<WMPromotionsActivity> controller = open(1);
        controller.get().onBackPressed();
        Bundle data = closeAndGet(controller, "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE");
        assertEquals(1, data.getInt("state"));
        // Leaving without a choice posts the gone key with no promotion ids.
        assertNull(data.getLongArray("promotions"));
    }

    @Test
    public void simulatePostsCampaignAndGoalIdsAndStoresGoalNames() throws Exception {
        // Two goals are parsed; the second has type RBG, which the goal list shows as Rule Based
        // Goal.
        List<GoalDescriptor> goals = new PromotionService().parseGoals(new JSONObject("{\"data\":[{\"goals\":["
                + "{\"id\":\"701\",\"name\":\"Scanned a barcode\",\"type\":\"1\",\"enabled\":\"true\"},"
                + "{\"id\":\"702\",\"name\":\"Signed up\",\"type\":\"RBG\",\"enabled\":\"false\"}]}]}"));
        AppDataStore.getInstance().setTours(ScreenItem.convertGoals(goals));
        ActivityController<WMPromotionsActivity> controller = open(2);
        // Idling lets the pager build its pages before their lists are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        ListView campaigns = listWith(root, PromotionAdapter.class);
        ListView goalList = listWith(root, ScreenItemAdapter.class);
        assertEquals("Rule Based Goal", ((ScreenItem) goalList.getAdapter().getItem(1)).getType());
        click(campaigns, 0);
        click(campaigns, 2);
        // Rows 0 and 2 are checked, then row 0 is cleared again, leaving only id 13; hence
        // CAMPAIGNS (1).
        click(campaigns, 0); // unchecks again
        // Checks goal 701. The search below then narrows the list to one row, whose row 0 is now
        // 702, so the second click adds 702 instead of clearing 701.
        click(goalList, 0);
        ((android.widget.SearchView) ((ViewGroup) goalList.getParent()).getChildAt(0)).setQuery("signed", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, goalList.getAdapter().getCount());
        click(goalList, 0);
        androidx.viewpager.widget.PagerAdapter tabs = find(root, androidx.viewpager.widget.ViewPager.class).get(0).getAdapter();
        assertEquals(Arrays.asList("CAMPAIGNS (1)", "GOALS (2)"), Arrays.asList(tabs.getPageTitle(0), tabs.getPageTitle(1)));
        // Menu item 1 submits the campaigns and goals checked so far.
        shadowOf(controller.get()).clickMenuItem(1);
        Bundle data = closeAndGet(controller, "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN");
        assertEquals(2, data.getInt("state"));
        assertArrayEquals(new long[]{13}, data.getLongArray("promotions"));
        long[] goalIds = data.getLongArray("goals");
        // Only the set of goal ids is asserted, so they are sorted first.
        Arrays.sort(goalIds);
        assertArrayEquals(new long[]{701, 702}, goalIds);
        // the names of the goals checked before a search narrowed the list are kept too
        assertEquals("Scanned a barcode", Storage.getInstance().getGoalNames().get(701L));
        assertEquals("Signed up", Storage.getInstance().getGoalNames().get(702L));
    }

    @Test
    public void appInfoSendsLogsSyncsAndShowsAttributes() {
        // Logging starts off so that the row's button first offers to track logs.
        AbbiLog.enabled = false;
        UserData.getInstance().getUserAttributes().setPublicAttribute("plan", "gold");
        ActivityController<WMPromotionsActivity> controller = open(3);
        View root = controller.get().getWindow().getDecorView();
        ListView list = listWith(root, SettingsListAdapter.class);
        int logs = rowOf(list, "WalkMe Logs");
        Button logsButton = find(list.getAdapter().getView(logs, null, list), Button.class).get(0);
        assertEquals("Track Logs", logsButton.getText().toString());
        logsButton.performClick(); // tracking on: the row now offers to send them
        assertTrue(AbbiLog.enabled);
        // The list and its row are read again after the click, so the assertion sees the row's new
        // label.
        list = listWith(root, SettingsListAdapter.class);
        logsButton = find(list.getAdapter().getView(logs, null, list), Button.class).get(0);
        assertEquals("Send Logs", logsButton.getText().toString());
        logsButton.performClick();
        // The second click only posts the send-logs key; keys is cleared so the final close sees
        // just the sync post.
        assertEquals(Arrays.asList("walkme.sdk.KEY_SEND_LOGS"), keys);
        keys.clear();

        click(list, rowOf(list, "User Attributes"));
        ListView attributes = listWith(root, AttributeListAdapter.class);
        assertTrue(rowOf(attributes, "plan") > 0);
        // Back from the attribute list returns to the info rows instead of finishing the activity.
        controller.get().onBackPressed(); // back to the info rows, still open
        assertTrue(!controller.get().isFinishing());
        list = listWith(root, SettingsListAdapter.class);
        find(list.getAdapter().getView(rowOf(list, "Sync app"), null, list), Button.class).get(0).performClick();
        closeAndGet(controller, "walkme.sdk.KEY_SYNC_APP");
        // The logging flag is static, so it is reset for the tests that follow.
        AbbiLog.enabled = false;
    }

    /**
     * Rows are Pairs matched on their first element; a missing title fails with the title as the
     * message.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((android.util.Pair<?, ?>) list.getAdapter().getItem(i)).first)) return i;
        }
        throw new AssertionError(title);
    }

    private static ScreenElementItem header(String title) {
        // Id -1 marks the row as a section header.
        ScreenElementItem item = new ScreenElementItem(null);
        item.setId("-1");
        item.setTitle(title);
        return item;
    }

    @Test
    public void capturedItemsChooseAnElementOrAScreen() throws Exception {
        List<FeatureElement> elements = Arrays.asList(new FeatureElement(new JSONObject("{\"id\":\"501\",\"name\":\"Scan button\"}")),
                new FeatureElement(new JSONObject("{\"id\":\"502\",\"name\":\"Menu\"}")));
        List<ScreenElementItem> flows = new ArrayList<>();
        flows.add(header("Current screen elements"));
        // The flows become header, 501, 502, header, so row 2 below is Menu, id 502.
        flows.addAll(ScreenItem.convertElements(elements));
        flows.add(header("Other screen elements"));
        AppDataStore.getInstance().setFlows(flows);
        DataItem screen = new DataItem();
        screen.setId("601");
        screen.setName("Main screen");
        screen.setData("MainActivity");
        AppDataStore.getInstance().setTourSteps(ScreenItem.convertScreens(Arrays.asList(screen)));
        // Flows are looked up by id, not by title.
        assertEquals("Menu", AppDataStore.getInstance().getFlow("502").getTitle());
        assertNull(AppDataStore.getInstance().getFlow("Menu"));
        assertEquals("Rate us", AppDataStore.getInstance().findPromotionById(13).getName());
        assertNull(AppDataStore.getInstance().findPromotionById(99));
        // updatePromotion replaces the stored promotion with the same id.
        AppDataStore.getInstance().updatePromotion(promo(13, "Rate us v2", "SURVEY", true, "[]")); // after saved edits
        assertEquals("Rate us v2", AppDataStore.getInstance().findPromotionById(13).getName());

        ActivityController<WMPromotionsActivity> controller = open(5);
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        ListView elementList = listWith(root, ScreenListAdapter.class);
        // Row 0 is a header, so the activity stays open.
        click(elementList, 0); // a section header: nothing
        assertTrue(!controller.get().isFinishing());
        click(elementList, 2);
        assertEquals("502", closeAndGet(controller, "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN").getString("element"));

        // Both lists are cleared because closeAndGet expects exactly one post since the last
        // clear.
        keys.clear();
        bundles.clear();
        controller = open(5);
        shadowOf(Looper.getMainLooper()).idle();
        // The screens list has one row, screen 601.
        click(listWith(controller.get().getWindow().getDecorView(), PromotionListAdapter.class), 0);
        assertEquals("601", closeAndGet(controller, "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN").getString("screen"));
    }

    @Test
    public void filterPanelAndSearchNarrowThePreviewList() {
        ActivityController<WMPromotionsActivity> controller = open(1);
        View root = controller.get().getWindow().getDecorView();
        ListView list = listWith(root, PromotionAdapter.class);
        ListView filters = listWith(root, FilterAdapter.class);
        List<String> rows = new ArrayList<>();
        // Each filter row is a Pair whose second element is the text shown.
        for (int i = 0; i < filters.getAdapter().getCount(); i++) rows.add(((android.util.Pair<?, ?>) filters.getAdapter().getItem(i)).second.toString());
        // Counts follow the setup: one promotion per type and none of Launcher, two enabled
        // against one not, and labels 1 and 2 on ids 11 and 13.
        assertEquals(Arrays.asList("Clear filters", "Campaign Types", "Walk-Thru (1)", "ShoutOut (1)", "Launcher (0)", "Survey (1)",
                "Campaign Status", "Published (2)", "Not Published (1)", "Custom Labels", "Onboarding (1)", "Beta (internal) (1)"), rows);
        androidx.drawerlayout.widget.DrawerLayout drawer = find(root, androidx.drawerlayout.widget.DrawerLayout.class).get(0);

        // Filters are clicked with the drawer open, and the list is read only after the drawer has
        // closed.
        drawer.openDrawer(android.view.Gravity.RIGHT, false);
        click(filters, 3); // ShoutOut
        click(filters, 5); // Survey
        drawer.closeDrawer(android.view.Gravity.RIGHT, false);
        // Within one group the choices combine as either-or: ShoutOut or Survey keeps ids 12 and
        // 13.
        assertEquals(Arrays.asList("Summer sale", "Rate us"), names(list.getAdapter()));
        drawer.openDrawer(android.view.Gravity.RIGHT, false);
        click(filters, 7); // and Published
        drawer.closeDrawer(android.view.Gravity.RIGHT, false);
        // Across groups they combine as both: Published drops the disabled Summer sale.
        assertEquals(Arrays.asList("Rate us"), names(list.getAdapter()));

        android.widget.SearchView search = find(root, android.widget.SearchView.class).get(0);
        search.setQuery("welcome", false);
        // The query applies on top of the filters, and no published ShoutOut or Survey matches
        // "welcome".
        assertEquals(0, list.getAdapter().getCount());
        drawer.openDrawer(android.view.Gravity.RIGHT, false);
        // Clearing the filters leaves the query in force, so only Welcome tour remains.
        click(filters, 0); // clear filters: the query still applies
        drawer.closeDrawer(android.view.Gravity.RIGHT, false);
        assertEquals(Arrays.asList("Welcome tour"), names(list.getAdapter()));
        // The query also matches the promotion id as text.
        search.setQuery("12", false); // by id
        assertEquals(Arrays.asList("Summer sale"), names(list.getAdapter()));
        search.setQuery("", false);
        drawer.openDrawer(android.view.Gravity.RIGHT, false);
        click(filters, 10); // label Onboarding
        drawer.closeDrawer(android.view.Gravity.RIGHT, false);
        assertEquals(Arrays.asList("Welcome tour"), names(list.getAdapter()));
        drawer.openDrawer(android.view.Gravity.RIGHT, false);
        click(filters, 10);
        // Label 1 is cleared and label 2 is checked, leaving the promotion with label 2.
        click(filters, 11); // a label whose name has brackets
        drawer.closeDrawer(android.view.Gravity.RIGHT, false);
        assertEquals(Arrays.asList("Rate us"), names(list.getAdapter()));
        // The checkbox of the bracketed label's row shows it as checked.
        assertTrue(((android.widget.CheckBox) filters.getAdapter().getView(11, null, filters).findViewById(R.id.abbi_walk_power_mode_check_box_view)).isChecked());
        search.setQuery("tour", false);
        drawer.openDrawer(android.view.Gravity.RIGHT, false);
        click(filters, 11);
        click(filters, 10);
        drawer.closeDrawer(android.view.Gravity.RIGHT, false);
        click(list, 0);
        // Under "tour" with both labels cleared, row 0 is Welcome tour, id 11.
        assertArrayEquals(new long[]{11}, closeAndGet(controller, "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN").getLongArray("promotions"));
    }
}
