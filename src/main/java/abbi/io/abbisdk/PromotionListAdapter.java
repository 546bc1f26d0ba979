/*
 * Fills list rows for promotion items: an icon chosen by whether the item is active, its title,
 * and a button labelled 'recapture'. New rows come from createPromotionRow; for a reused row its
 * views are looked up again by id.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PromotionListAdapter extends ElementListAdapter
{

    public PromotionListAdapter(Context context, List<ScreenItem> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        try
        {
            if (rowView == null)
            {
                rowView = createPromotionRow();
            }
            else
            {
                // titleView, iconView and showButton are shared fields, so for a reused row they
                // are pointed at that row's views before being filled.
                titleView = (TextView) rowView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                iconView = (ImageView) rowView.findViewById(R.id.abbi_walk_power_mode_image_view);
                showButton = (Button) rowView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
            }

            final ScreenItem item = items.get(position);

            loadIcon(iconView, item.isActive());

            titleView.setText(item.getTitle());

            showButton.setText("recapture");

        }
        catch (Exception e) {
            // The failure is logged and the row is returned as it stands, which is null if no row
            // had been created.
            AbbiLog.error(e.getMessage());
        }

        return rowView;
    }
}
