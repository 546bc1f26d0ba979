/*
 * Binds ScreenItem entries to rows built by the parent ElementListAdapter. Each row shows the
 * entry's title and type, a status icon chosen by its active flag, and a checkbox whose state is
 * looked up in a map keyed by the entry's id parsed as a long. The map is shared with the caller
 * and only read here.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ScreenItemAdapter extends ElementListAdapter {

    public ScreenItemAdapter(Context context, List<ScreenItem> items, HashMap<Long, Boolean> selectedItems) {
        super(context, items);
        this.selectedMap = selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        if (listItem == null) {
            listItem = createElementRow();
        } else {
            this.titleView = (TextView) listItem.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            this.typeView = (TextView) listItem.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            this.iconView = (ImageView) listItem.findViewById(R.id.abbi_walk_power_mode_image_view);
            this.checkBox = (CheckBox) listItem.findViewById(R.id.abbi_walk_power_mode_check_box_view);
        }

        ScreenItem item = items.get(position);
        this.titleView.setText(item.getTitle());
        this.typeView.setText(item.getType());

        if (item.isActive()) {
            this.iconView.setImageDrawable(createColorDrawable("#FF00EB97"));
        } else {
            this.iconView.setImageDrawable(createColorDrawable("#FFFF6060"));
        }

        // Item ids must be decimal numbers; otherwise Long.parseLong throws NumberFormatException,
        // and nothing here catches it. A missing or false entry leaves the box unchecked, which
        // also resets a recycled row.
        if (this.selectedMap.containsKey(Long.parseLong(item.getId()))) {
            if (this.selectedMap.get(Long.parseLong(item.getId())).booleanValue()) {
                this.checkBox.setChecked(true);
            } else {
                this.checkBox.setChecked(false);
            }
        } else {
            this.checkBox.setChecked(false);
        }

        return listItem;
    }
}
