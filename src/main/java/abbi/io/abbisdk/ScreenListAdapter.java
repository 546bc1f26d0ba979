/*
 * Fills an element list with rows built by the base adapter. getView reads the item at a position:
 * an id of "-1" gives a plain header row. Any other id gives a promotion row whose icon loadIcon
 * picks from the checked state and whose title is the item title. A new view is built on every
 * call, and any exception is logged rather than thrown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ScreenListAdapter extends ElementListAdapter {

	private TextView headerView;

	/**
	 * The base keeps this same list, so filter changes it in place.
	 */
	public ScreenListAdapter(Context context, List<ScreenElementItem> items) {
		super(context, items);
	}

	private TextView createHeaderRow() {
		int padding = ViewUtils.dp(15);

		headerView = new TextView(context);
		headerView.setText("Other screen elements");
		headerView.setTextSize(ThemeColors.textSizeDefault);
		headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
		headerView.setPadding(padding, padding, padding, padding);

		return headerView;
	}

	/*
	 * Items with id "-1" are shown as section headers
	 *
	 */
	@Override
	public View getView(int position, View cachedView, ViewGroup parent) {
		ScreenItem item;
		try {
			// Both branches do the same work, so a recycled view is never reused.
			if (cachedView == null) {
				item = items.get(position);
				// A null id throws here and is caught below.
				if (item.getId().equals("-1")) {
					cachedView = createHeaderRow();

					headerView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
					headerView.setText(item.getTitle());
				}
				else {
					cachedView = createPromotionRow();

					titleView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
					iconView = (ImageView) cachedView.findViewById(R.id.abbi_walk_power_mode_image_view);
					showButton = (Button) cachedView.findViewById(R.id.abbi_walk_power_mode_show_button_view);

					loadIcon(iconView, item.isChecked());
					titleView.setText(item.getTitle());
				}
			}
			else {
				item = items.get(position);
				if (item.getId().equals("-1")) {
					cachedView = createHeaderRow();

					headerView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
					headerView.setText(item.getTitle());
				}
				else {
					cachedView = createPromotionRow();

					titleView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
					iconView = (ImageView) cachedView.findViewById(R.id.abbi_walk_power_mode_image_view);
					showButton = (Button) cachedView.findViewById(R.id.abbi_walk_power_mode_show_button_view);

					loadIcon(iconView, item.isChecked());
					titleView.setText(item.getTitle());
				}
			}
		} catch (Exception e) {
			// On failure the logged message may be null. The method then returns whatever
			// cachedView held: the recycled view, null, or a new row with placeholder text.
			AbbiLog.error(e.getMessage());
		}

		return cachedView;
	}

}
