/*
 * Shows the stored tour steps as a plain list with grey dividers and forwards a tapped item to the
 * host's OnItemSelectedListener. onAttach requires the host to implement that listener. onCreate
 * loads the steps and reads a 'state' argument, and onCreateView hands back the view prepared in
 * onCreate.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.List;

public class ItemListFragment extends BaseElementFragment implements EventBus2.EventBusListener, SearchView.OnQueryTextListener,android.widget.SearchView.OnQueryTextListener {

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position is used as an index into items, which the adapter was built
            // from, so the row and the item line up.
            itemSelectedListener.onItemSelected(items.get(position));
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
        // getActivity() returns the attached activity at this stage, so context stays set even if
        // neither onAttach variant ran.
        context = getActivity();
        // Each onCreate starts with an empty map, so no ticks carry over from an earlier instance.
        checkedItems = new HashMap<>();

        items = (List<ScreenElementItem>)(List)AppDataStore.getInstance().getTourSteps();
        // Requires arguments holding an int 'state'; with no arguments set, getArguments() returns
        // null and this call throws.
        state = getArguments().getInt("state");
        initLayout();
        initViews();
        setupList();
    }

    private void setupList() {
        adapter = new PromotionListAdapter(context, (List)items);

        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.parseColor(ThemeColors.lightGrayColor)));
        // The divider height is in pixels, so it is 2 px at any screen density.
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

}
