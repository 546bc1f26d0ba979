/*
 * Lets the user tick campaigns from AppDataStore in a filterable list and reports how many are
 * ticked. onAttach stores the context, and onCreate builds the search-and-list layout and a
 * PromotionAdapter over a copy of the promotions. onCreateView returns that prebuilt view, so
 * onCreate must have run first. Taps toggle ids in the inherited checkedItems map, which the
 * adapter shares, and getSelectedIds reads the map back as an array.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Map;

/*
 * Simulate tab: multi-select of the app's campaigns
 */
public class CampaignSelectionFragment extends BaseElementFragment {

    public interface OnItemSelectedListener {
        void onItemSelected(ScreenItem item);
    }

    private TabsPagerAdapter.CountChangeListener countChangeListener;
    private PromotionAdapter promotionAdapter;

    public void setCountChangeListener(TabsPagerAdapter.CountChangeListener countChangeListener) {
        this.countChangeListener = countChangeListener;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Long promotionId = ((WMPromotionObject) promotionAdapter.getItem(position)).getPromotionId();
            // Boolean.TRUE.equals treats a missing entry as unchecked, so the first tap on a row
            // checks it.
            boolean checked = !Boolean.TRUE.equals(checkedItems.get(promotionId));
            if (checked) {
                checkedItems.put(promotionId, true);
            } else {
                // Unchecking removes the entry instead of storing false, so checkedItems.size()
                // below equals the number of ticked campaigns.
                checkedItems.remove(promotionId);
            }

            CheckBox cb = (CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
            // A row without that check box still toggles the selection; only the visual tick is
            // skipped.
            if (cb != null) {
                cb.setChecked(checked);
            }

            if (countChangeListener != null) {
                countChangeListener.onCountChanged(checkedItems.size());
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnItemSelectedListener) {
            itemSelectedListener = (OnItemSelectedListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the state is 2; it is passed to the adapter unchanged.
        state = getArguments() != null ? getArguments().getInt("state") : 2;
        ArrayList<WMPromotionObject> promotions = AppDataStore.getInstance().getPromotions();
        initLayout();
        initViews();
        // The adapter gets its own list, so filtering it leaves AppDataStore's list alone; no
        // promotions yields an empty list.
        promotionAdapter = new PromotionAdapter(context, promotions != null ? new ArrayList<>(promotions) : new ArrayList<WMPromotionObject>(), state, checkedItems);
        listView.setAdapter(promotionAdapter);
        listView.setDivider(new ColorDrawable(Color.parseColor(ThemeColors.lightGrayColor)));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering goes by name through promotionAdapter, because the base class's adapter field
        // is not set in this class.
        if (promotionAdapter != null) {
            promotionAdapter.filterByName(newText);
        }
        return true;
    }

    public long[] getSelectedIds() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        // Ids come out in HashMap order, not in list order.
        for (Map.Entry<Long, Boolean> pairs : checkedItems.entrySet()) {
            if (pairs.getValue()) {
                selectedIds.add(pairs.getKey());
            }
        }

        long[] ids = new long[selectedIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = selectedIds.get(i);
        }
        return ids;
    }
}
