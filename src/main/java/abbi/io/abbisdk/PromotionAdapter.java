/*
 * Lists WMPromotionObject campaigns in an AdapterView and narrows them by campaign type, publish
 * status, label and name. The list passed to the constructor is also the displayed list and the
 * target of both filters, so filtering rewrites the caller's list in place. allPromotions keeps an
 * unfiltered copy, and tagFiltered keeps the result of the last applyFilters call. Because the
 * name search always starts from tagFiltered, applyFilters must run before filterByName for the
 * search to stay within the chosen filters. The viewMode number decides which parts a row has, and
 * getView must test it the same way createRow does.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.CampaignTypes.CampaignType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PromotionAdapter extends BaseAdapter {
    private Context context;
    /**
     * promotions, searchResults and tagResults all refer to the one list given to the constructor.
     * Clearing either of the last two empties what getCount and getView see.
     */
    private ArrayList<WMPromotionObject> promotions;
    /**
     * Copy of the original items, taken at construction. applyFilters always starts from it, so a
     * campaign removed by one filter choice comes back under another.
     */
    private ArrayList<WMPromotionObject> allPromotions;
    private ArrayList<WMPromotionObject> searchResults;
    /**
     * Snapshot of the latest applyFilters result. It is kept as a separate list because
     * filterByName clears the shared list it reads from.
     */
    private ArrayList<WMPromotionObject> tagFiltered;
    private ArrayList<WMPromotionObject> tagResults;
    /**
     * Child views of the row currently being built or bound. They are reassigned on every getView
     * call and hold no state for any one row.
     */
    private TextView titleView;
    private TextView typeView;
    private ImageView iconView;
    private CheckBox checkBox;
    private Button showButton;
    /**
     * Chooses the row contents: 4 drops the type line and the icon, 2 and 4 add a checkbox, 6 and
     * 7 add a button labelled "Recapture" or "Show", and 1 and 2 fill in the type text.
     */
    private int viewMode;
    /**
     * Checked state for each promotion id, shared with the caller and only read here. An id
     * missing from the map shows as unchecked.
     */
    private final HashMap<Long, Boolean> checkedStates;

    public PromotionAdapter(Context ctx, ArrayList<WMPromotionObject> items, int _viewMode, HashMap<Long, Boolean> _checkedStates) {
        this.context = ctx;
        this.promotions = items;
        this.searchResults = items;
        this.tagResults = items;
        // Both copies come from the list that the three aliases point to, so later in-place
        // filtering leaves them unchanged.
        this.allPromotions = new ArrayList<>(this.searchResults);
        this.tagFiltered = new ArrayList<>(this.searchResults);
        this.viewMode = _viewMode;
        this.checkedStates = _checkedStates;
    }

    /**
     * Builds an empty row whose parts depend on viewMode and leaves the view fields pointing at
     * its new children for getView to fill. The type view and icon view are created in every mode
     * but attached only when viewMode is not 4. The checkbox and the button are created only in
     * their own modes; in other modes those fields keep their earlier values.
     */
    private RelativeLayout createRow() {
        int padding = ViewUtils.dpToPx(5);
        RelativeLayout row = new RelativeLayout(this.context);

        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setPadding(7, padding, 7, padding);

        LinearLayout innerLayout = new LinearLayout(this.context);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout iconLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int iconPadding = ViewUtils.dpToPx(15);
        iconLayout.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        iconParams.gravity = Gravity.LEFT;
        // Only this last gravity assignment takes effect, so the icon area is centred.
        iconParams.gravity = Gravity.CENTER;
        iconLayout.setLayoutParams(iconParams);

        this.iconView = new ImageView(this.context);
        this.iconView.setId(R.id.abbi_walk_power_mode_image_view);
        iconLayout.addView(this.iconView);

        LinearLayout textLayout = new LinearLayout(this.context);
        ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(padding, 0, padding, 0);
        textLayout.setLayoutParams(textParams);

        this.titleView = new TextView(this.context);
        this.titleView.setFocusable(false);
        this.titleView.setFocusableInTouchMode(false);
        this.titleView.setClickable(false);
        this.titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        // getView replaces this placeholder and the one on the type line.
        this.titleView.setText("promotion title");

        try {
            ViewCompat.setLayoutDirection(this.titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            AbbiLog.error(t.getMessage());
        }

        this.titleView.setTextColor(android.graphics.Color.parseColor(ThemeColors.darkTextColor));
        this.titleView.setTextSize(20);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.titleView.setLayoutParams(titleParams);
        textLayout.addView(this.titleView);

        this.typeView = new TextView(this.context);
        this.typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        this.typeView.setPadding(0, padding / 2, 0, 0);
        this.typeView.setText("promotion type");
        this.typeView.setTextColor(android.graphics.Color.parseColor(ThemeColors.translucentTextColor));
        this.typeView.setTextSize(12);

        RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        typeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        this.typeView.setLayoutParams(typeParams);

        // Mode 4 rows show only the title and the checkbox.
        if (this.viewMode != 4)
            textLayout.addView(this.typeView);

        if (this.viewMode != 4)
            innerLayout.addView(iconLayout);

        innerLayout.addView(textLayout);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams innerParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // These direction settings and the ALIGN_PARENT_START rule need API 17. On older versions
        // the text block is not held to the left of the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t) {
                AbbiLog.error(t.getMessage());
            }

            row.setTextDirection(View.TEXT_DIRECTION_LTR);
            innerParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            // -1 is the value of RelativeLayout.TRUE.
            innerParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        }

        innerLayout.setLayoutParams(innerParams);
        // The params object is already attached to the view, so this margin still applies when the
        // row is laid out.
        innerParams.setMargins(0, 0, padding, 0);
        row.addView(innerLayout);

        // The checkbox is shown but cannot be clicked, and the row blocks focus for its children,
        // so taps go to the list's item click. getView sets the box's state from checkedStates.
        if (this.viewMode == 2 || this.viewMode == 4) {
            this.checkBox = new CheckBox(this.context);
            this.checkBox.setGravity(Gravity.CENTER);
            this.checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
            this.checkBox.setPadding(padding, padding, padding * 2, padding);

            RelativeLayout.LayoutParams checkParams =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            checkParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            this.checkBox.setLayoutParams(checkParams);
            this.checkBox.setFocusable(false);
            this.checkBox.setFocusableInTouchMode(false);
            this.checkBox.setClickable(false);

            ColorStateList stateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            android.graphics.Color.parseColor(ThemeColors.grayColorLight),
                            android.graphics.Color.parseColor(ThemeColors.accentBlueColor)
                    }
            );

            CompoundButtonCompat.setButtonTintList(this.checkBox, stateList);
            row.addView(this.checkBox);
        }

        // The button is neither clickable nor focusable, so it does not handle taps itself.
        if (this.viewMode == 6 || this.viewMode == 7) {
            this.showButton = new Button(this.context);
            this.showButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            this.showButton.setGravity(Gravity.CENTER);
            this.showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
            this.showButton.setPadding(padding, padding, padding * 2, padding);

            RelativeLayout.LayoutParams showParams =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            showParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            showParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            this.showButton.setLayoutParams(showParams);
            this.showButton.setFocusable(false);
            this.showButton.setFocusableInTouchMode(false);
            this.showButton.setClickable(false);

            if (this.viewMode == 6) {
                this.showButton.setText("Recapture");
            } else {
                this.showButton.setText("Show");
            }

            row.addView(this.showButton);
        }

        return row;
    }

    /**
     * Keeps the items whose labels contain the filter parsed as a long. Items with null labels are
     * skipped. A non-numeric filter throws NumberFormatException, which applyFilters catches.
     */
    private ArrayList<WMPromotionObject> filterByLabel(ArrayList<WMPromotionObject> items, String filter) {
        ArrayList<WMPromotionObject> results = new ArrayList<>();

        for (WMPromotionObject item : items) {
            if (item.getLabels() != null && item.getLabels().contains(Long.parseLong(filter))) {
                results.add(item);
            }
        }

        return results;
    }

    /**
     * Keeps the items whose campaign class matches any selected type name; "Survey" covers both
     * NATIVE_SURVEY and SURVEY. The branches exclude each other, so each item is added at most
     * once. An item with a null class throws, and the exception ends the whole applyFilters call
     * in its catch.
     */
    private ArrayList<WMPromotionObject> filterByType(ArrayList<WMPromotionObject> items, ArrayList filters) {
        ArrayList<WMPromotionObject> results = new ArrayList<>();

        for (WMPromotionObject item : items) {
            if (filters.contains("Smart Walk-Thru") && item.getCls().equals(CampaignType.SWT)) {
                results.add(item);
            } else if (filters.contains("Walk-Thru") && item.getCls().equals(CampaignType.WALKTHROUGH)) {
                results.add(item);
            } else if (filters.contains("ShoutOut") && item.getCls().equals(CampaignType.PROMOTION)) {
                results.add(item);
            } else if (filters.contains("Launcher") && item.getCls().equals(CampaignType.LAUNCHER)) {
                results.add(item);
            } else if (filters.contains("Survey") &&
                    (item.getCls().equals(CampaignType.NATIVE_SURVEY) || item.getCls().equals(CampaignType.SURVEY))) {
                results.add(item);
            }
        }

        return results;
    }

    /**
     * Draws a filled 23dp circle in the given colour; getView uses it as the publish-status dot.
     */
    private GradientDrawable createStatusIcon(String color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int size = ViewUtils.dpToPx(23);
        shape.setSize(size, size);
        shape.setColor(android.graphics.Color.parseColor(color));
        return shape;
    }

    /**
     * Keeps active items for "Published" and inactive items for "Not Published". Selecting both
     * keeps every item, and no other status name matches anything here.
     */
    private ArrayList<WMPromotionObject> filterByStatus(ArrayList<WMPromotionObject> items, ArrayList filters) {
        ArrayList<WMPromotionObject> results = new ArrayList<>();

        for (WMPromotionObject item : items) {
            if (filters.contains("Published") && item.isActive()) {
                results.add(item);
            } else if (filters.contains("Not Published") && !item.isActive()) {
                results.add(item);
            }
        }

        return results;
    }

    /**
     * Rebuilds the displayed list from tagFiltered. An item is kept if its lower-cased name
     * contains the lower-cased query, or if its promotion id written in decimal contains it; for
     * example, the query "12" keeps id 4123. An empty query restores the whole filter result, and
     * a null query throws.
     */
    public void filterByName(String query) {
        query = query.toLowerCase(Locale.getDefault());
        // searchResults is the displayed list itself, which is why the items must be read from the
        // separate tagFiltered list.
        searchResults.clear();

        if (query.length() == 0) {
            searchResults.addAll(tagFiltered);
        } else {
            for (WMPromotionObject promo : tagFiltered) {
                if (promo.getName().toLowerCase(Locale.getDefault()).contains(query) ||
                        String.valueOf(promo.getPromotionId()).contains(query)) {
                    searchResults.add(promo);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Filters allPromotions in three stages: by type if any type name is selected, then by status
     * if any status name is selected, then by label if a selected name matches a captured path's
     * name. A stage with no selected names passes every item through. For ["Walk-Thru",
     * "Published"], only active WALKTHROUGH items remain. An empty filter list restores every
     * campaign.
     */
    public void applyFilters(ArrayList filters) {
        try {
            ArrayList<WMPromotionObject> campaignsByFilter1 = new ArrayList<>();
            ArrayList<WMPromotionObject> campaignsByFilter2 = new ArrayList<>();
            // The set merges items matched by more than one label so that each appears once. Their
            // order is not kept.
            Set<WMPromotionObject> filteredList = new HashSet<>();

            tagResults.clear();

            if (filters.isEmpty()) {
                tagResults.addAll(allPromotions);
            } else {
                if (filters.contains("Smart Walk-Thru") || filters.contains("Walk-Thru") ||
                        filters.contains("ShoutOut") || filters.contains("Launcher") ||
                        filters.contains("Survey")) {
                    campaignsByFilter1.addAll(filterByType(allPromotions, filters));
                } else {
                    campaignsByFilter1.addAll(allPromotions);
                }

                if (filters.contains("Published") || filters.contains("Published by link") ||
                        filters.contains("Not Published")) {
                    campaignsByFilter2.addAll(filterByStatus(campaignsByFilter1, filters));
                } else {
                    campaignsByFilter2.addAll(campaignsByFilter1);
                }

                // Selected names are compared with captured path names to find label ids. A
                // selected name that is not a type, a status or a known path name has no effect.
                ArrayList<CapturedItem> labels = AppDataStore.getInstance().getPaths();

                if (!labels.isEmpty()) {
                    boolean hasLabelFilter = false;

                    for (int i = 0; i < labels.size(); i++) {
                        if (filters.contains(labels.get(i).getName())) {
                            hasLabelFilter = true;
                            filteredList.addAll(filterByLabel(campaignsByFilter2, labels.get(i).getId()));
                        }
                    }

                    // If labels exist but none of them is selected, the type and status result is
                    // used as it stands.
                    if (!hasLabelFilter) {
                        tagResults.addAll(campaignsByFilter2);
                    } else {
                        tagResults.addAll(filteredList);
                    }
                } else {
                    tagResults.addAll(campaignsByFilter2);
                }
            }

            // tagFiltered is replaced with a new copy, so it no longer shares storage with the
            // displayed list.
            tagFiltered.clear();
            tagFiltered = new ArrayList<>(tagResults);

            notifyDataSetChanged();
        } catch (Exception e) {
            AbbiLog.error("failed to filter campaigns " + e.getMessage());
        }
    }

    @Override
    public int getCount() {
        // Counts the current filtered list, which is the shared list that both filters rewrite.
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The promotion id serves as the row id.
        return promotions.get(position).getPromotionId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        if (listItem == null) {
            listItem = createRow();
        } else {
            this.titleView = (TextView) listItem.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            this.typeView = (TextView) listItem.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            this.iconView = (ImageView) listItem.findViewById(R.id.abbi_walk_power_mode_image_view);
            this.checkBox = (CheckBox) listItem.findViewById(R.id.abbi_walk_power_mode_check_box_view);
            this.showButton = (Button) listItem.findViewById(R.id.abbi_walk_power_mode_show_button_view);
        }

        WMPromotionObject item = promotions.get(position);

        if (item != null) {
            this.titleView.setText(item.getName());

            // Mode 4 rows have no icon and no type line to fill.
            if (this.viewMode != 4) {
                // Only modes 1 and 2 show the class name. In other modes the type line keeps its
                // placeholder text.
                if (this.viewMode == 2 || this.viewMode == 1) {
                    if (item.getCls() != null) {
                        this.typeView.setText(item.getCls().getDisplayName());
                    }
                }

                // Each publish state gets its own status colour.
                if (item.isActive()) {
                    this.iconView.setImageDrawable(createStatusIcon("#FF00EB97"));
                } else {
                    this.iconView.setImageDrawable(createStatusIcon("#FFFF6060"));
                }
            }

            if (this.viewMode == 2 || this.viewMode == 4) {
                // A missing id and a false entry both leave the box unchecked. Because the state
                // is set on every bind, a recycled row's earlier state is cleared.
                if (this.checkedStates.containsKey(item.getPromotionId())) {
                    if (this.checkedStates.get(item.getPromotionId()).booleanValue()) {
                        this.checkBox.setChecked(true);
                    } else {
                        this.checkBox.setChecked(false);
                    }
                } else {
                    this.checkBox.setChecked(false);
                }
            }
        }

        // Only modes 6 and 7 have the button, and it is made visible on every bind.
        if (this.viewMode == 6 || this.viewMode == 7) {
            this.showButton.setVisibility(View.VISIBLE);
        }

        return listItem;
    }
}
