/*
 * Lists the stored tours as goals that the user ticks on and off, and reports how many are ticked
 * so a tab title can show the count. onCreate loads the tours from AppDataStore, builds the layout
 * and list, and hands checkedItems to ScreenItemAdapter, so the adapter gets the same map that the
 * click handler changes. getSelectedIds and getSelectedItems read that map afterwards and return
 * only ids whose value is true.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoalSelectionFragment extends BaseElementFragment implements EventBus2.EventBusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {

    private TabsPagerAdapter.CountChangeListener countChangeListener;

    public void setCountChangeListener(TabsPagerAdapter.CountChangeListener countChangeListener)
    {
        this.countChangeListener = countChangeListener;
    }

    /**
     * Toggles the clicked goal: a true entry is removed, and a false or missing entry becomes
     * true. After clicks the map holds only true values, so its size is the ticked count. Example:
     * clicking goal 7 twice first stores 7→true (count 1), then removes it (count 0). The visible
     * row's checkbox is set here to match.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The item holds its id as a string, which is parsed to a Long map key here; a
            // non-numeric id throws NumberFormatException.
            Long screenId = Long.valueOf(items.get(position).getId());

            boolean checked;
            if (checkedItems.containsKey(screenId))
            {
                checked = checkedItems.get(screenId);
                if (checked)
                {
                    checkedItems.remove(screenId);
                }
                else
                {
                    checkedItems.put(screenId, true);
                }

                checked = !checked;
            }
            else
            {
                checked = true;
                checkedItems.put(screenId, true);
            }

            CheckBox cb = (CheckBox)view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
            cb.setChecked(checked);

            if (countChangeListener != null)
            {
                countChangeListener.onCountChanged(checkedItems.size());
            }

         }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            itemSelectedListener = (CampaignSelectionFragment.OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            itemSelectedListener = (CampaignSelectionFragment.OnItemSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The double cast through a raw List reinterprets the tour list as ScreenElementItem
        // entries without copying or checking them.
        items =   (List<ScreenElementItem>)(List)AppDataStore.getInstance().getTours();
        // setupList uses listView and the items just loaded, so it runs after the layout and view
        // setup.
        initLayout();
        initViews();
        setupList();
    }

    private void setupList() {

        adapter = new ScreenItemAdapter(context, (List)items, checkedItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view prepared by onCreate's setup calls rather than inflating one; Android
        // calls onCreate before onCreateView.
        return rootView;
    }

    /**
     * Copies the keys of true entries into a primitive array in the map's iteration order. An
     * empty map gives an empty array, not null.
     */
    public long[] getSelectedIds()
    {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (Map.Entry<Long, Boolean> pairs : checkedItems.entrySet())
        {
            if (pairs.getValue())
            {
                selectedIds.add(pairs.getKey());
            }
        }

        long[] ids = new long[selectedIds.size()];

        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = selectedIds.get(i);
        }

        return ids;
    }

    /**
     * A ticked id that matches no item in the adapter's full list is still returned, mapped to a
     * null title.
     */
    public HashMap<Long, String> getSelectedItems()
    {
        HashMap<Long, String> names = new HashMap<>();
        for (ScreenItem item: adapter.allItems) // all goals: a search narrows items
        {
            names.put(Long.parseLong(item.getId()), item.getTitle());
        }


        HashMap<Long, String> checkedMap = new HashMap<>();
        for (Map.Entry<Long, Boolean> pairs : checkedItems.entrySet())
        {
            if (pairs.getValue())
            {
                checkedMap.put(pairs.getKey(), names.get(pairs.getKey()));
            }
        }
        return checkedMap;
    }
}
