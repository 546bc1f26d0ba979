/*
 * Builds a drawer that slides in from the right over the given layout and lists filter rows: a
 * clear button, campaign type and status counts, and one row per custom label with its promotion
 * count, all read from AppDataStore. The constructor assembles the views, then buildFilterItems
 * fills filterItems, and only after that does setupAdapter give that list and the shared
 * selectedFilters list to FilterAdapter. A row tap toggles the row's name in selectedFilters and
 * sets its checkbox. The listener set with setListener hears about the selection only when the
 * drawer closes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class FilterPanel {

    private Context context;
    private DrawerLayout drawerLayout;
    private ListView listView;
    private ArrayList<Pair<String, String>> filterItems;
    private ArrayList<String> selectedFilters;
    private FilterAdapter adapter;
    private FilterListener listener;

    /**
     * pathFlowLayout is added first as the drawer's main content, and the list container with
     * right gravity after it as the sliding drawer; buildFilterItems must run before setupAdapter,
     * which needs the filled list.
     */
    public FilterPanel(Context context, LinearLayout pathFlowLayout) {
        this.context = context;

        selectedFilters = new ArrayList<>();
        drawerLayout = new DrawerLayout(this.context);
        DrawerLayout.LayoutParams drawerItemParams = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        drawerItemParams.gravity = Gravity.RIGHT;
        listView = new ListView(this.context);
        listView.setBackgroundColor(Color.WHITE);
        LinearLayout drawerListItem = new LinearLayout(this.context);
        // Being clickable, the drawer panel takes taps on its empty area instead of letting them
        // reach the content below.
        drawerListItem.setClickable(true);
        drawerListItem.setLayoutParams(drawerItemParams);
        drawerListItem.addView(listView, drawerItemParams);
        drawerListItem.setOrientation(LinearLayout.VERTICAL);
        drawerLayout.addView(pathFlowLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.addView(drawerListItem, drawerItemParams);
        drawerLayout.addDrawerListener(drawerListener);

        buildFilterItems();
        setupAdapter();
    }

    /**
     * Returns one count per label, in the same order as the label list, counting the promotions
     * whose label set holds that label's id parsed as a long. For example, promotions labelled {3}
     * and {3, 5} with label ids "3" and "5" give [2, 1]; a promotion with null labels adds
     * nothing, and an id that is not a number throws, which buildFilterItems catches.
     */
    private int[] countByLabel(ArrayList<CapturedItem> filterItems) {
        int[] matchingCount = new int[filterItems.size()];
        for (WMPromotionObject wmPromotionObject : AppDataStore.getInstance().getPromotions()) {
            for (int i = 0; i < filterItems.size(); i++) {
                if (wmPromotionObject.getLabels() != null && wmPromotionObject.getLabels().contains(Long.parseLong(filterItems.get(i).getId()))) {
                    matchingCount[i]++;
                }
            }
        }
        return matchingCount;
    }

    /**
     * Each pair's first value is a row kind, a color string or a label key, and its second is the
     * text shown. Row 0 must stay the clear button because the click handler treats position 0
     * that way. Every checkable text ends in " (n)" because the click handler cuts that suffix off
     * to get the filter name.
     */
    private void buildFilterItems() {
        try {
            filterItems = new ArrayList<>();
            filterItems.add(new Pair<>("Button", "Clear filters"));
            filterItems.add(new Pair<>("Title", "Campaign Types"));
            int[] counts = countPromotions();
            filterItems.add(new Pair<>("WalkThru", "Walk-Thru " + "(" + counts[0] + ")"));
            filterItems.add(new Pair<>("ShoutOut", "ShoutOut " + "(" + counts[1] + ")"));
            filterItems.add(new Pair<>("Launcher", "Launcher " + "(" + counts[2] + ")"));
            filterItems.add(new Pair<>("Survey", "Survey " + "(" + counts[3] + ")"));
            // The Smart Walk-Thru row appears only when at least one SWT promotion exists, so all
            // the rows after it move down one position.
            if (counts[4] > 0) {
                filterItems.add(new Pair<>("SWT", "Smart Walk-Thru " + "(" + counts[4] + ")"));
            }
            filterItems.add(new Pair<>("Title", "Campaign Status"));
            // For the two status rows the first value is a color string, not a kind name.
            filterItems.add(new Pair<>("#FF00EB97", "Published " + "(" + counts[5] + ")"));
            filterItems.add(new Pair<>("#FFFF6060", "Not Published " + "(" + counts[6] + ")"));
            ArrayList<CapturedItem> labels = AppDataStore.getInstance().getPaths();
            // The Custom Labels heading and its rows are added only when there is at least one
            // path.
            if (!labels.isEmpty()) {
                final int[] countByLabel = countByLabel(labels);
                filterItems.add(new Pair<>("Title", "Custom Labels"));
                for (int i = 0; i < labels.size(); i++) {
                    filterItems.add(new Pair<>(labels.get(i).getKey(), labels.get(i).getName() + " (" + countByLabel[i] + ")"));
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getLocalizedMessage());
        }

    }

    private void setupAdapter() {
        // The adapter gets the same selectedFilters list that the click handler changes, and the
        // same click listener is set on both the adapter and the ListView.
        adapter = new FilterAdapter(context, filterItems, selectedFilters);        adapter.setItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // The clear button empties selectedFilters but unchecks only the row views the
                // ListView has attached at that moment.
                if (i == 0) {
                    // first row is the "Clear filters" button
                    selectedFilters.clear();
                    int lc = listView.getChildCount();
                    for (int j = 0; j < lc; j++) {
                        if (listView.getChildAt(j).findViewById(R.id.abbi_walk_power_mode_check_box_view) != null)
                            ((CheckBox) listView.getChildAt(j).findViewById(R.id.abbi_walk_power_mode_check_box_view))
                                    .setChecked(false);
                    }
                    adapter.refreshButtonColor();
                } else if (view.findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                    // strip the " (count)" suffix to get the filter name
                    String currentFilter = filterItems.get(i).second.substring(0, filterItems.get(i).second.lastIndexOf("(") - 1);
                    boolean isCheck;
                    // Tapping a row whose name is already selected removes it; otherwise the name
                    // is added, so names never appear twice.
                    if (selectedFilters.contains(currentFilter)) {
                        selectedFilters.remove(currentFilter);
                        isCheck = false;
                    } else {
                        selectedFilters.add(currentFilter);
                        isCheck = true;
                    }
                    ((CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(isCheck);
                    // Called after every change to the selection, so the adapter can update its
                    // button color to match.
                    adapter.refreshButtonColor();
                }
            } catch (Exception e) {
                // Any failure in handling the tap is logged, and the selection is left as it was
                // when the failure happened.
                AbbiLog.error("failed to handle with itemClicked " + e.getMessage());
            }
        }
    };

    /**
     * Null promotions are skipped. Every other promotion adds one to index 5 or 6 depending on
     * isActive, and at most one to a type index, with SURVEY and NATIVE_SURVEY sharing index 3.
     * For example, an active SURVEY and an inactive NATIVE_SURVEY give [0,0,0,2,0,1,1].
     */
    private int[] countPromotions() {
        ArrayList<WMPromotionObject> wmPromotionObjects = AppDataStore.getInstance().getPromotions();
        // indices 0-4: campaign types, 5: published, 6: not published
        int[] allCount = new int[7];
        for (WMPromotionObject promotion : wmPromotionObjects) {
            if (promotion != null) {
                if (promotion.isActive()) {
                    allCount[5]++;
                } else {
                    allCount[6]++;
                }
                switch (promotion.getCls()) {
                    case WALKTHROUGH:
                        allCount[0]++;
                        break;
                    case PROMOTION:
                        allCount[1]++;
                        break;
                    case LAUNCHER:
                        allCount[2]++;
                        break;
                    case SURVEY:
                    case NATIVE_SURVEY:
                        allCount[3]++;
                        break;
                    case SWT:
                        allCount[4]++;
                }
            }
        }
        return allCount;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * If no listener is set, closing the drawer notifies no one.
     */
    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Only the close event does anything; sliding, opening and state changes are ignored.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            if (listener != null) {
                // Passes the live selectedFilters list itself, so taps made later still change the
                // list the listener received.
                listener.onFiltersChanged(selectedFilters);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };

    public interface FilterListener {
        void onFiltersChanged(ArrayList<String> filters);
    }

}
