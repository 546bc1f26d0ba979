/*
 * Holds a list of screen items together with a snapshot used for text filtering, and builds the
 * row layouts that subclasses fill in getView. filter rebuilds the shared list from the snapshot
 * and posts a refresh to the main thread. getCount, getItem and getItemId then read the rebuilt
 * list. The two builders, createPromotionRow with a Show button and createElementRow with a tinted
 * check box, also leave their latest views in protected fields. The base getView returns no rows.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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
import java.util.List;
import java.util.Locale;

/*
 * Base adapter for element lists; subclasses provide the row views
 */
public class ElementListAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * This is the same list object as filteredItems, so filtering changes what getCount, getItem
	 * and getItemId return.
	 */
	protected List<? extends ScreenItem> items;
	protected List<ScreenItem> filteredItems;
	/**
	 * A snapshot copied at construction. filter always rebuilds from it, so entries added to the
	 * list afterwards are dropped at the next filter call.
	 */
	protected List<ScreenItem> allItems;
	protected HashMap<Long, Boolean> selectedMap;

	/**
	 * These point at the views of the most recently built row; each create call replaces them, and
	 * subclasses reassign them in getView.
	 */
	protected TextView titleView;
	protected TextView typeView;
	protected CheckBox checkBox;
	protected ImageView iconView;
	protected Button showButton;

	public ElementListAdapter(Context context, List<? extends ScreenItem> items) {
		this.context = context;
		this.items = items;
		// An unchecked cast that keeps the same list object rather than copying it, so filter
		// clears and refills the list the caller passed in.
		this.filteredItems = (List<ScreenItem>) items;
		allItems = new ArrayList<>(filteredItems);
	}

	/*
	 * Returns view with rules drawn for PROMOTION type card
	 *
	 */
	protected RelativeLayout createPromotionRow() {
		int padding = ViewUtils.dp(5);

		RelativeLayout contents = new RelativeLayout(context);
		contents.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Vertical padding is 5dp; horizontal padding is a raw 7 pixels.
		contents.setPadding(7, padding, 7, padding);

		LinearLayout promotionRow = new LinearLayout(context);
		promotionRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout iconRow = new LinearLayout(context);
		LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int paddingIcon = ViewUtils.dp(15);
		iconRow.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
		lpIcon.gravity = Gravity.START;
		lpIcon.gravity = Gravity.CENTER;
		iconRow.setLayoutParams(lpIcon);

		// The id lets subclasses find the icon with findViewById so loadIcon can fill it.
		iconView = new ImageView(context);
		iconView.setId(R.id.abbi_walk_power_mode_image_view);

		iconRow.addView(iconView);

		LinearLayout promotionContent = new LinearLayout(context);
		ViewGroup.LayoutParams lpContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		promotionContent.setOrientation(LinearLayout.VERTICAL);
		promotionContent.setPadding(padding, 0, padding, 0);
		promotionContent.setLayoutParams(lpContent);

		titleView = new TextView(context);
		titleView.setFocusable(false);
		titleView.setFocusableInTouchMode(false);
		titleView.setClickable(false);
		titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
		titleView.setText("promotion title");
		try {
			ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
		} catch (Throwable ignore) {
			AbbiLog.error(ignore.getMessage());
		}

		titleView.setTextColor(Color.parseColor(ThemeColors.darkTextColor));
		titleView.setTextSize(ThemeColors.textSizeDefault);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(lpTitle);

		promotionContent.addView(titleView);

		promotionRow.addView(iconRow);
		promotionRow.addView(promotionContent);
		promotionRow.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams lpRow = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// On API 17 and up the row is forced left-to-right and the text block is placed left of
		// the Show button, so long titles stop before it. Below 17 no rule is added, and the block
		// takes the layout's default top-left position.
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				contents.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				contents.setTextDirection(View.TEXT_DIRECTION_LTR);
			} catch (Throwable ignore) {
				AbbiLog.error(ignore.getMessage());
			}

			lpRow.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
			lpRow.addRule(RelativeLayout.ALIGN_PARENT_START);
		}
		promotionRow.setLayoutParams(lpRow);

		// lpRow was already set on promotionRow, but it is the same object, so this 5dp right
		// margin still applies.
		lpRow.setMargins(0, 0, padding, 0);

		// The Show button is anchored to the right edge and vertically centered. Its right padding
		// is doubled, 10dp against 5dp on the other sides.
		showButton = new Button(context);
		showButton.setBackgroundColor(Color.TRANSPARENT);
		showButton.setGravity(Gravity.CENTER);
		showButton.setTextColor(Color.parseColor(ThemeColors.primaryColor));
		showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
		showButton.setPadding(padding,padding,padding*2,padding);

		RelativeLayout.LayoutParams lpShow = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpShow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lpShow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		showButton.setLayoutParams(lpShow);
		showButton.setFocusable(false);
		showButton.setFocusableInTouchMode(false);
		// Not clickable, so taps fall through to the list row.
		showButton.setClickable(false);
		showButton.setText("Show");
		showButton.setTextSize(ThemeColors.textSizeDefault);

		contents.addView(showButton);
		contents.addView(promotionRow);

		return contents;
	}

	/*
	 * Loads icon for specified ImageView instance and checked state
	 *
	 */
	protected void loadIcon(ImageView iconView, Boolean checked) {
		String type;
		// checked is unboxed here, so a null Boolean throws NullPointerException.
		type = checked ? ButtonType.CHECKED : ButtonType.UNCHECKED;
		ResourceCache.getInstance().loadImage(type, iconView);
	}

	/*
	 * Filters inner collection of adapter and prompts UI to update
	 *
	 */
	public void filter(String filterBy) {
		// Both sides are lowercased with the same default locale, so matching ignores case. A null
		// filterBy throws here.
		final String filterByLowerCase = filterBy.toLowerCase(Locale.getDefault());

		filteredItems.clear();
		// An empty filter restores every snapshot item in its original order.
		if (filterByLowerCase.length() == 0) {
			filteredItems.addAll(allItems);
		}
		else {
			for (ScreenItem item : allItems) {
				// Keeps items whose title or id contains the text. With filter "log", a title
				// "Login" matches. With filter "1", an id "-1" also matches, so header entries
				// with that id pass any filter that is a substring of "-1".
				if (item.getTitle().toLowerCase(Locale.getDefault()).contains(filterByLowerCase) || String.valueOf(item.getId()).contains(filterByLowerCase)) {
					filteredItems.add(item);
				}
			}
		}

		// The list changes at once, but the refresh is posted to the main looper so
		// notifyDataSetChanged runs on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});

	}

	/**
	 * Builds a 23dp filled circle. Color.parseColor throws IllegalArgumentException when colorCode
	 * is not a valid color string.
	 */
	protected GradientDrawable createColorDrawable(String colorCode) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		int colorSize = ViewUtils.dp(23);
		shape.setSize(colorSize, colorSize);
		shape.setColor(Color.parseColor(colorCode));
		return shape;
	}

	/*
	 * Returns view with rules drawn for Element
	 *
	 */
	protected RelativeLayout createElementRow() {
		// Same layout as the promotion row, but with a gray type line under the title and a tinted
		// check box on the right in place of the Show button.
		int padding = ViewUtils.dp(5);

		RelativeLayout contents = new RelativeLayout(context);
		contents.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		contents.setPadding(7, padding, 7, padding);

		LinearLayout promotionRow = new LinearLayout(context);
		promotionRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout iconRow = new LinearLayout(context);
		LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int paddingIcon = ViewUtils.dp(15);
		iconRow.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
		lpIcon.gravity = Gravity.LEFT;
		lpIcon.gravity = Gravity.CENTER;

		iconRow.setLayoutParams(lpIcon);
		iconView = new ImageView(context);
		iconView.setId(R.id.abbi_walk_power_mode_image_view);
		iconRow.addView(iconView);

		LinearLayout promotionContent = new LinearLayout(context);
		ViewGroup.LayoutParams lpContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		promotionContent.setOrientation(LinearLayout.VERTICAL);
		promotionContent.setPadding(padding, 0, padding, 0);
		promotionContent.setLayoutParams(lpContent);

		titleView = new TextView(context);
		titleView.setFocusable(false);
		titleView.setFocusableInTouchMode(false);
		titleView.setClickable(false);
		titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
		titleView.setText("title");
		try {
			ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
		} catch (Throwable ignore) {
			AbbiLog.error(ignore.getMessage());
		}
		titleView.setTextColor(Color.parseColor(ThemeColors.darkTextColor));
		titleView.setTextSize(20);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(lpTitle);

		promotionContent.addView(titleView);

		typeView = new TextView(context);
		typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
		typeView.setPadding(0, padding / 2, 0, 0);
		typeView.setText("type");
		typeView.setTextColor(Color.parseColor(ThemeColors.translucentTextColor));
		typeView.setTextSize(12);
		RelativeLayout.LayoutParams lpType = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpType.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
		typeView.setLayoutParams(lpType);

		promotionContent.addView(typeView);

		promotionRow.addView(iconRow);
		promotionRow.addView(promotionContent);
		promotionRow.setGravity(Gravity.CENTER_VERTICAL);



		RelativeLayout.LayoutParams lpRow = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				contents.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				contents.setTextDirection(View.TEXT_DIRECTION_LTR);
			} catch (Throwable ignore) {
				AbbiLog.error(ignore.getMessage());
			}

			// On API 17 and up, the text block sits left of the check box id so titles do not run
			// under it.
			lpRow.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
			lpRow.addRule(RelativeLayout.ALIGN_PARENT_START);
		}

		promotionRow.setLayoutParams(lpRow);
		lpRow.setMargins(0, 0, padding, 0);
		contents.addView(promotionRow);

		checkBox = new CheckBox(context);
		checkBox.setGravity(Gravity.CENTER);
		checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
		checkBox.setPadding(padding,padding,padding * 2,padding);

		RelativeLayout.LayoutParams lpCheck = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpCheck.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lpCheck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		checkBox.setLayoutParams(lpCheck);

		checkBox.setFocusable(false);
		checkBox.setFocusableInTouchMode(false);
		// The check box ignores taps, so its state changes only from code while the row receives
		// the click.
		checkBox.setClickable(false);

		// ColorStateList takes the first matching state set. The negated attribute matches when
		// not checked, which gives gray when unchecked and accent blue when checked.
		int[][] states = new int[][] {
				new int[] { -android.R.attr.state_checked }, // unchecked
				new int[] {  android.R.attr.state_checked }  // checked
		};

		int[] colors = new int[] {
				Color.parseColor(ThemeColors.grayColorLight),
				Color.parseColor(ThemeColors.accentBlueColor) // checked color
		};

		ColorStateList colorStateList = new ColorStateList(states, colors);
		// The compat call applies the tint even on API levels where CheckBox has no
		// setButtonTintList.
		CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

		contents.addView(checkBox);

		return contents;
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
		// Ids are strings parsed as long: "-1" gives -1, and any non-numeric id throws
		// NumberFormatException.
		return Long.parseLong(items.get(position).getId());
	}

	/*
	 * Subclasses provide the row views
	 *
	 */
	@Override
	public View getView(int position, View cachedView, ViewGroup parent) {
		// Returns null for every position, so only an overriding getView supplies rows.
		return null;
	}

}
