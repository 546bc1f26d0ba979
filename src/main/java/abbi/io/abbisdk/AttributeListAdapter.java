/*
 * Adapts a list of string pairs for a list view, building a fresh row for each position. getView
 * chooses between a bold header row from createHeaderRow and a two-line title and value row from
 * createAttributeRow. It then finds the text views again by their resource ids and fills them from
 * the pair. Both builders store their views in instance fields, which getView overwrites with the
 * looked-up views. A passed-in view is never reused.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.core.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AttributeListAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept, not copied; getCount and getView read it directly.
	 */
	private ArrayList<Pair<String, String>> items;

	private Context context;
	/**
	 * These hold the views of the most recently built row; each builder call and each getView call
	 * overwrites them.
	 */
	private TextView headerView;
	private TextView  titleView, valueView;

	public AttributeListAdapter(Context context, ArrayList<Pair<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Builds a padded row with a vertical stack of a 20sp title and a 12sp value line. Both carry
	 * ids so getView can find them again and replace the placeholder texts.
	 */
	private RelativeLayout createAttributeRow() {
		int padding = ViewUtils.dp(5);
		int horizontalPadding = ViewUtils.dp(8);

		RelativeLayout contents = new RelativeLayout(context);
		// Blocks focus for the children so the list row itself takes focus and item clicks.
		contents.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		contents.setPadding(horizontalPadding, padding, horizontalPadding, padding);

		LinearLayout promotionRow = new LinearLayout(context);
		ViewGroup.LayoutParams lpRow = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		promotionRow.setOrientation(LinearLayout.VERTICAL);
		promotionRow.setPadding(padding, padding, padding, padding);
		promotionRow.setLayoutParams(lpRow);

		titleView = new TextView(context);
		titleView.setFocusable(false);
		titleView.setFocusableInTouchMode(false);
		titleView.setClickable(false);
		titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
		titleView.setText("User Attributes title");
		// A failure while setting left-to-right direction is only logged, and the row is still
		// built.
		try {
			ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
		} catch (Throwable ignored) {
			AbbiLog.error(ignored.getMessage());
		}
		titleView.setTextColor(Color.parseColor(ThemeColors.darkTextColor));
		titleView.setTextSize(20);
		LinearLayout.LayoutParams lpTitleRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		titleView.setLayoutParams(lpTitleRow);
		// Applied last, so any color or size the style defines replaces the values set just above.
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);

		promotionRow.addView(titleView);

		valueView = new TextView(context);
		valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
		valueView.setPadding(0, padding / 2, 0, 0);
		valueView.setText("User Attributes value");
		valueView.setTextColor(Color.parseColor(ThemeColors.translucentTextColor));
		valueView.setTextSize(12);
		LinearLayout.LayoutParams lpValueRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		valueView.setLayoutParams(lpValueRow);

		promotionRow.addView(valueView);

		contents.addView(promotionRow);

		return contents;
	}

	private TextView createHeaderRow() {
		int padding = ViewUtils.dp(15);

		headerView = new TextView(context);
		headerView.setText("Public");
		headerView.setTextSize(ThemeColors.textSizeDefault);
		headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
		headerView.setPadding(padding, padding, padding, padding);
		headerView.setTextColor(Color.BLACK);
		headerView.setTypeface(null, Typeface.BOLD);
		headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));

		return headerView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/*
	 * "Public" and "Private" entries are section headers, all others are attribute rows
	 *
	 */
	@Override
	public View getView(int position, View cachedView, ViewGroup parent) {
		Pair<String,String> item = items.get(position);

		// item.first must be non-null; a null first throws before any view is built.
		if (item.first.equals("Public") || item.first.equals("Private")) {
			// cachedView is ignored and a new view is built on every call, so no row is recycled.
			cachedView = createHeaderRow();

			headerView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
			headerView.setText(item.first);
		}
		else {
			cachedView = createAttributeRow();

			titleView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
			valueView = (TextView) cachedView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

			titleView.setText(item.first);
			valueView.setText(item.second);
		}

		return cachedView;
	}

}
