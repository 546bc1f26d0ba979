/*
 * Builds one of several list screens in code and records the user's choice in resultData and
 * resultKey. A choice calls finishWith, which stores the key and closes the activity. onDestroy
 * then posts the key and bundle, but only when the activity is really finishing. Preview wraps its
 * list in a filter drawer, and the search text is kept so it can be reapplied when filters change.
 * App Info can swap its list for a view of user attributes, and Back swaps it back.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.AbbiLog;
import abbi.io.abbisdk.AppDataStore;
import abbi.io.abbisdk.AttributeListAdapter;
import abbi.io.abbisdk.CampaignSelectionFragment;
import abbi.io.abbisdk.ElementsPagerAdapter;
import abbi.io.abbisdk.EventBus2;
import abbi.io.abbisdk.FilterPanel;
import abbi.io.abbisdk.GoalSelectionFragment;
import abbi.io.abbisdk.PromotionAdapter;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.ScreenElementItem;
import abbi.io.abbisdk.ScreenItem;
import abbi.io.abbisdk.SettingsListAdapter;
import abbi.io.abbisdk.Storage;
import abbi.io.abbisdk.TabsPagerAdapter;
import abbi.io.abbisdk.UserData;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Full-screen power-mode lists, chosen by the intent extra "activity_state":
 * 1 preview (campaign list), 2 simulate (campaigns and goals), 3 app info, 5 captured items (elements and screens).
 * The choice goes out on the bus once the activity is gone; closing without a choice posts BUS_KEY_PROMOTION_ACTIVITY_GONE.
 */
public class WMPromotionsActivity extends AppCompatActivity implements CampaignSelectionFragment.OnItemSelectedListener,
        SettingsListAdapter.ListActionListener, FilterPanel.FilterListener {

    /**
     * Id of the single toolbar action. Its label and what it does depend on state.
     */
    private static final int MENU_ACTION = 1;

    private int state;
    /**
     * Posted when the activity closes without finishWith, for example through Back.
     */
    private String resultKey = "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE";
    /**
     * Holds "state" from onCreate plus whatever choice is made. It is posted together with
     * resultKey.
     */
    private Bundle resultData = new Bundle();

    private ListView listView;
    private PromotionAdapter promotionAdapter;
    private FilterPanel filterPanel;
    /**
     * The last search text, reapplied after the filters change.
     */
    private String query = "";
    /**
     * True while the attribute list replaces the app info rows. Back and row clicks check it.
     */
    private boolean showingAttributes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means 1 (Preview). Any value other than 1, 2 or 3 falls to the default
        // branch, which shows Captured Items.
        state = getIntent().getIntExtra("activity_state", 1);
        resultData.putInt("state", state);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        // Case 1 returns early because its content view is the filter drawer that holds content.
        // The other cases reach setContentView(content) after the switch.
        switch (state) {
            case 1:
                setTitle("Preview");
                buildCampaignList(content);
                filterPanel = new FilterPanel(this, content);
                filterPanel.setListener(this);
                setContentView(filterPanel.getDrawerLayout());
                return;
            case 2:
                setTitle("Simulate");
                buildTabs(content, new TabsPagerAdapter(getSupportFragmentManager()));
                break;
            case 3:
                setTitle("App Info");
                listView = new ListView(this);
                // A height of 0 with weight 1 makes the list fill the space left in the vertical
                // layout.
                content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                showAppInfo();
                break;
            default:
                setTitle("Captured Items");
                buildTabs(content, new ElementsPagerAdapter(getSupportFragmentManager()));
                break;
        }
        setContentView(content);
    }

    private void buildCampaignList(LinearLayout content) {
        ArrayList<WMPromotionObject> promotions = AppDataStore.getInstance().getPromotions();
        // The adapter gets a new list, so its changes don't reach the store's list. A null result
        // gives an empty list.
        promotionAdapter = new PromotionAdapter(this, promotions != null ? new ArrayList<>(promotions) : new ArrayList<WMPromotionObject>(), 1, new HashMap<Long, Boolean>());

        SearchView searchView = new SearchView(this);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting is handled like typing, so both filter by name.
                return onQueryTextChange(text);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                promotionAdapter.filterByName(text);
                return true;
            }
        });
        content.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        listView.setAdapter(promotionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WMPromotionObject promotion = (WMPromotionObject) promotionAdapter.getItem(position);
                // A single id is stored under the same "promotions" key that Simulate fills with
                // an array.
                resultData.putLongArray("promotions", new long[]{promotion.getPromotionId()});
                finishWith("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN");
            }
        });
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void buildTabs(LinearLayout content, FragmentPagerAdapter pagerAdapter) {
        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter adds its fragments into the pager by its view id, so the pager
        // needs one.
        pager.setId(R.id.abbi_walk_power_mode_view_pager);
        pager.setAdapter(pagerAdapter);

        TabLayout tabs = new TabLayout(this);
        tabs.setupWithViewPager(pager);

        content.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void showAppInfo() {
        // Reset because Back and onTrackLogs also call this to rebuild the info rows.
        showingAttributes = false;
        UserData userData = UserData.getInstance();
        ArrayList<Pair<String, String>> rows = new ArrayList<>();
        rows.add(new Pair<>("App Name", userData.getAppName()));
        rows.add(new Pair<>("App Version", userData.getAppVersion()));
        rows.add(new Pair<>("SDK Version", userData.getSdkVersion()));
        rows.add(new Pair<>("User ID", userData.getAppUserId()));
        rows.add(new Pair<>("Device Model", userData.getDeviceModel()));
        rows.add(new Pair<>("OS Version", userData.getOsVersion()));
        rows.add(new Pair<>("Sync app", "Upload the app icon and fonts"));
        // The label follows the logging state. onTrackLogs enables logging and rebuilds, so this
        // row changes.
        rows.add(new Pair<>("WalkMe Logs", AbbiLog.isEnabled() ? "Send the SDK logs" : "Start Tracking SDK Logs"));
        rows.add(new Pair<>("separator", ""));
        rows.add(new Pair<>("User Attributes", ""));

        // A final alias lets the click listener read the rows that were current when it was set.
        final ArrayList<Pair<String, String>> shownRows = rows;
        listView.setAdapter(new SettingsListAdapter(this, rows, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener stays attached after the adapter is swapped to attributes. The flag
                // check comes first, so positions in the attribute list never index shownRows.
                // Other rows act through the SettingsListAdapter callbacks.
                if (!showingAttributes && "User Attributes".equals(shownRows.get(position).first)) {
                    showAttributes();
                }
            }
        });
    }

    private void showAttributes() {
        showingAttributes = true;
        ArrayList<Pair<String, String>> rows = new ArrayList<>();
        // Each header row has an empty value, and String.valueOf turns a null attribute into
        // "null".
        rows.add(new Pair<>("Public", ""));
        for (Map.Entry<String, Object> entry : UserData.getInstance().getUserAttributes().getPublicAttributes().entrySet()) {
            rows.add(new Pair<>(entry.getKey(), String.valueOf(entry.getValue())));
        }
        rows.add(new Pair<>("Private", ""));
        for (Map.Entry<String, Object> entry : UserData.getInstance().getUserAttributes().getSessionAttributes().entrySet()) {
            rows.add(new Pair<>(entry.getKey(), String.valueOf(entry.getValue())));
        }
        listView.setAdapter(new AttributeListAdapter(this, rows));
    }

    private void finishWith(String key) {
        // The key must be set before finish so that onDestroy posts this key.
        resultKey = key;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // result is posted only when it really closes.
        if (isFinishing()) {
            EventBus2.getInstance().post(resultKey, resultData);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only Preview and Simulate get an action: Filter opens the drawer and Simulate collects
        // selections.
        if (state == 1 || state == 2) {
            menu.add(Menu.NONE, MENU_ACTION, Menu.NONE, state == 1 ? "Filter" : "Simulate")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow goes through onBackPressed, so closing the drawer and leaving the
            // attributes view apply to it as well.
            onBackPressed();
            return true;
        }
        if (item.getItemId() == MENU_ACTION) {
            if (state == 1) {
                filterPanel.getDrawerLayout().openDrawer(Gravity.RIGHT);
            } else {
                startSimulate();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startSimulate() {
        // Empty arrays stay when a selection fragment isn't attached, so both keys are always
        // filled.
        long[] promotions = new long[0];
        long[] goals = new long[0];
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CampaignSelectionFragment) {
                // When several fragments of one type are attached, the last one in the list wins.
                promotions = ((CampaignSelectionFragment) fragment).getSelectedIds();
            } else if (fragment instanceof GoalSelectionFragment) {
                goals = ((GoalSelectionFragment) fragment).getSelectedIds();
                // SimulateHandler shows the reached goals by these names
                Storage.getInstance().putMap(Storage.defaultPrefsName, Storage.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", ((GoalSelectionFragment) fragment).getSelectedItems());
            }
        }
        resultData.putLongArray("promotions", promotions);
        resultData.putLongArray("goals", goals);
        finishWith("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN");
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: close the open drawer, then return from attributes to app info,
        // and only then close, which posts the default key.
        if (filterPanel != null && filterPanel.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
            filterPanel.getDrawerLayout().closeDrawer(Gravity.RIGHT);
        } else if (showingAttributes) {
            showAppInfo();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemSelected(ScreenItem item) {
        // A ScreenElementItem selects an element. Any other ScreenItem is treated as a screen to
        // recapture.
        if (item instanceof ScreenElementItem) {
            resultData.putString("element", item.getId());
            finishWith("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN");
        } else {
            resultData.putString("screen", item.getId());
            finishWith("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN");
        }
    }

    @Override
    public void onFiltersChanged(ArrayList<String> filters) {
        // Filters are applied before the saved name query, so the list matches both.
        promotionAdapter.applyFilters(filters);
        promotionAdapter.filterByName(query);
    }

    @Override
    public void onSendLogs() {
        // Sending logs leaves the activity open, and the bus post carries no data.
        EventBus2.getInstance().post("walkme.sdk.KEY_SEND_LOGS", null);
        Toast.makeText(this, "Sending logs", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSync() {
        // Sync closes the activity and leaves the work to whoever handles this key on the bus.
        finishWith("walkme.sdk.KEY_SYNC_APP");
    }

    @Override
    public void onTrackLogs() {
        // Logging is enabled before the rebuild, so the logs row shows its send label.
        AbbiLog.enabled = true;
        showAppInfo();
    }
}
