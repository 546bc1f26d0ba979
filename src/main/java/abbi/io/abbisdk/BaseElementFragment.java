/*
 * Gives list tabs a white vertical layout with a search field above a list that fills the
 * remaining height. A subclass sets context, then calls initLayout before initViews, because
 * initViews adds its views into rootView; it then installs its own adapter. Query changes and
 * submits both end in onQueryTextChange, which filters the adapter field when one is set.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;

/*
 * Base of the power-mode list tabs: a search field above a list
 */
public abstract class BaseElementFragment extends Fragment implements EventBus2.EventBusListener, androidx.appcompat.widget.SearchView.OnQueryTextListener, SearchView.OnQueryTextListener {

    protected Context context;
    protected CampaignSelectionFragment.OnItemSelectedListener itemSelectedListener;
    protected List<? extends ScreenItem> items;
    /**
     * Maps promotion id to checked flag. CampaignSelectionFragment hands this same map to its
     * adapter, so the rows and the fragment read one selection.
     */
    protected HashMap<Long, Boolean> checkedItems = new HashMap<>();
    protected int state;
    protected ElementListAdapter adapter;
    protected ListView listView;
    protected SearchView searchView;
    protected View rootView;

    protected void initLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = layout;
    }

    protected void initViews() {
        searchView = new SearchView(context);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(this);
        ((ViewGroup) rootView).addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        ((ViewGroup) rootView).addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit is routed through onQueryTextChange, so a subclass override of that method covers
        // both events.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            adapter.filter(newText);
        }
        // Returning true tells SearchView the query was handled, so it takes no default action.
        return true;
    }

    @Override
    public void onBusEvent(String key, Bundle data) {
        // the lists take their data from AppDataStore; no bus key is registered for them
    }
}
