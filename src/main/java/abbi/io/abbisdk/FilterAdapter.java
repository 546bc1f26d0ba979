/*
 * Builds the rows of a filter list for an AdapterView from (kind, text) pairs: a "Title" pair
 * becomes a grey heading, a "Button" pair becomes an action button, and any other pair becomes a
 * checkbox row whose icon is chosen by the pair's first value. The constructor asks ResourceCache
 * to fill five BitmapHolders with campaign-type icons, and getView wraps each holder's current
 * bitmap in a drawable when it builds a row. Checkbox state comes from the shared selectedFilters
 * list. The action button's text colour tracks whether that list is empty through
 * refreshButtonColor, and its clicks go to the listener given to setItemClickListener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each pair is (kind, text). The kind picks the row layout in getView and, for filter rows,
     * the icon. The list is held by reference, so the caller's later changes show in the next
     * getView call.
     */
    private ArrayList<Pair<String, String>> filterItems;
    /**
     * Names of the chosen filters, shared with the caller. Filter rows test their name against it,
     * and the action button's colour depends on whether it is empty.
     */
    private ArrayList<String> selectedFilters;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Icon view of the filter row built most recently. getView sets its image right after
     * createFilterRow returns, so those two steps must stay together.
     */
    private ImageView iconView;
    /**
     * Button of the button row built most recently. refreshButtonColor recolours only this one and
     * throws a NullPointerException if no button row has been built yet.
     */
    private Button actionButton;
    /**
     * One holder per campaign type. getView reads each holder's bitmap when it builds a row, not
     * when the adapter is constructed.
     */
    private BitmapHolder walkThruIconProvider;
    private BitmapHolder swtIconProvider;
    private BitmapHolder shoutOutIconProvider;
    private BitmapHolder launcherIconProvider;
    private BitmapHolder surveyIconProvider;

    public FilterAdapter(Context ctx, ArrayList<Pair<String, String>> filters, ArrayList<String> selected) {
        this.context = ctx;
        this.filterItems = filters;
        this.selectedFilters = selected;
        this.walkThruIconProvider = new BitmapHolder();
        this.swtIconProvider = new BitmapHolder();
        this.shoutOutIconProvider = new BitmapHolder();
        this.launcherIconProvider = new BitmapHolder();
        this.surveyIconProvider = new BitmapHolder();

        // Load the filter icons
        ResourceCache.getInstance().loadImage(ButtonType.WALK_THRU_ICON, this.walkThruIconProvider);
        ResourceCache.getInstance().loadImage(ButtonType.SWT_ICON, this.swtIconProvider);
        ResourceCache.getInstance().loadImage(ButtonType.SHOUT_OUT_ICON, this.shoutOutIconProvider);
        ResourceCache.getInstance().loadImage(ButtonType.LAUNCHER_ICON, this.launcherIconProvider);
        ResourceCache.getInstance().loadImage(ButtonType.SURVEY_ICON, this.surveyIconProvider);
    }

    /**
     * Heading row: a grey 16sp label on white with 15dp padding on every side, filling the row's
     * width.
     */
    private RelativeLayout createTitleRow(String title) {
        int padding = ViewUtils.dpToPx(15);
        RelativeLayout row = new RelativeLayout(context);
        TextView label = new TextView(context);

        label.setText(title);
        label.setTextColor(Color.GRAY);
        label.setTextSize(16);
        label.setBackgroundColor(Color.WHITE);
        label.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(layoutParams);

        row.addView(label);
        return row;
    }

    /**
     * Builds the row that holds the action button, right-aligned in a full-width white container,
     * and stores the button in actionButton so refreshButtonColor can recolour it later. An empty
     * selection starts the button grey; otherwise it keeps the default text colour until
     * refreshButtonColor sets it to black.
     */
    private RelativeLayout createButtonRow(String buttonText) {
        int padding = ViewUtils.dpToPx(15);
        RelativeLayout row = new RelativeLayout(context);
        LinearLayout buttonContainer = new LinearLayout(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setLayoutParams(layoutParams);
        buttonContainer.setBackgroundColor(Color.WHITE);
        buttonContainer.setGravity(Gravity.RIGHT);

        this.actionButton = new Button(context);
        this.actionButton.setText(buttonText);
        this.actionButton.setTextSize(14);
        this.actionButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        this.actionButton.setPadding(padding, padding, padding, padding);
        this.actionButton.setGravity(Gravity.RIGHT);

        if (selectedFilters.isEmpty()) {
            this.actionButton.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.actionButton.setLayoutParams(btnParams);

        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives a null parent, a null view, position 0 and id 0, so it
                // cannot tell from these arguments which row was pressed. setItemClickListener
                // must be called before the first tap, or this line throws a NullPointerException.
                itemClickListener.onItemClick(null, null, 0, 0);
                AbbiLog.debug("");
            }
        });

        buttonContainer.addView(this.actionButton);
        row.addView(buttonContainer);
        return row;
    }

    /**
     * Builds one selectable filter row: an icon area on the left, the text beside it and a
     * checkbox pinned to the right. The checkbox is neither clickable nor focusable, and the row
     * blocks focus for its children, so taps go to the AdapterView's item click rather than
     * toggling the box. The box shows the state of selectedFilters only at the moment the row is
     * built.
     */
    private RelativeLayout createFilterRow(String text) {
        int padding = ViewUtils.dpToPx(5);
        RelativeLayout row = new RelativeLayout(context);

        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setPadding(7, padding, 7, padding);

        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout iconLayout = new LinearLayout(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int iconPadding = ViewUtils.dpToPx(15);
        iconLayout.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        iconParams.gravity = Gravity.LEFT;
        // Only this last gravity assignment takes effect, so the icon area is centred.
        iconParams.gravity = Gravity.CENTER;
        iconLayout.setLayoutParams(iconParams);

        this.iconView = new ImageView(context);
        // These ids let later code and layout rules find the row's children; the checkbox id is
        // the target of the LEFT_OF rule below.
        this.iconView.setId(R.id.abbi_walk_power_mode_image_view);
        iconLayout.addView(this.iconView);

        LinearLayout textLayout = new LinearLayout(context);
        ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(padding, 0, padding, 0);
        textLayout.setLayoutParams(textParams);

        TextView rowText = new TextView(context);
        rowText.setFocusable(false);
        rowText.setFocusableInTouchMode(false);
        rowText.setClickable(false);
        rowText.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        rowText.setText(text);

        // A failure in the direction call is only logged, and the row is still built.
        try {
            ViewCompat.setLayoutDirection(rowText, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            AbbiLog.error(t.getMessage());
        }

        rowText.setTextColor(Color.parseColor(ThemeColors.darkTextColor));
        rowText.setTextSize(20);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowText.setLayoutParams(textViewParams);
        textLayout.addView(rowText);

        innerLayout.addView(iconLayout);
        innerLayout.addView(textLayout);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams innerParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Layout direction, text direction and ALIGN_PARENT_START need API 17. On older versions
        // none of these rules is added, so the text block is not held to the left of the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t) {
                AbbiLog.error(t.getMessage());
            }

            row.setTextDirection(View.TEXT_DIRECTION_LTR);
            innerParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            // -1 is the value of RelativeLayout.TRUE, which turns on a rule that takes no anchor.
            innerParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        }

        innerLayout.setLayoutParams(innerParams);
        // The params object is already attached to the view, so this right margin still applies
        // when the row is laid out.
        innerParams.setMargins(0, 0, padding, 0);
        row.addView(innerLayout);

        CheckBox checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(padding, padding, padding * 2, padding);

        RelativeLayout.LayoutParams checkParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        checkBox.setLayoutParams(checkParams);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);

        // The row text must end with a count in parentheses after a space. For "Survey (3)",
        // lastIndexOf("(") is 7, so substring(0, 6) gives "Survey", the name looked up in
        // selectedFilters. Text with no "(" gives a negative end index and throws, and getView
        // catches the exception.
        if (selectedFilters.contains(text.substring(0, text.lastIndexOf("(") - 1))) {
            checkBox.setChecked(true);
        }

        // The tint uses the ThemeColors grayColorLight value when the box is unchecked and
        // accentBlueColor when it is checked.
        ColorStateList stateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        Color.parseColor(ThemeColors.grayColorLight),
                        Color.parseColor(ThemeColors.accentBlueColor)
                }
        );

        CompoundButtonCompat.setButtonTintList(checkBox, stateList);
        row.addView(checkBox);

        row.setBackgroundColor(Color.WHITE);
        return row;
    }

    /**
     * Draws a filled 23dp circle in the given colour. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private GradientDrawable createOvalIcon(String color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int size = ViewUtils.dpToPx(23);
        shape.setSize(size, size);
        shape.setColor(Color.parseColor(color));
        return shape;
    }

    /**
     * The same 23dp swatch as createOvalIcon, but square. getView uses it for every kind that no
     * earlier case matched.
     */
    private GradientDrawable createRectIcon(String color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        int size = ViewUtils.dpToPx(23);
        shape.setSize(size, size);
        shape.setColor(Color.parseColor(color));
        return shape;
    }

    /**
     * Call this after changing selectedFilters to update the last built action button: grey when
     * nothing is selected, black otherwise.
     */
    public void refreshButtonColor() {
        if (selectedFilters.isEmpty()) {
            this.actionButton.setTextColor(Color.GRAY);
        } else {
            this.actionButton.setTextColor(Color.BLACK);
        }
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        // The count includes the title and button pairs, since each pair takes one row.
        return filterItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        try {
            Pair<String, String> item = filterItems.get(position);
            String type = item.first;

            // Title and Button rows return at once. Every other kind falls through: a filter row
            // is built and then given an icon.
            switch (type) {
                case "Title":
                    return createTitleRow(item.second);
                case "Button":
                    return createButtonRow(item.second);
                default:
                    row = createFilterRow(item.second);
            }

            switch (type) {
                case "WalkThru":
                    this.iconView.setImageDrawable(
                            new BitmapDrawable(context.getResources(), this.walkThruIconProvider.getBitmap()));
                    break;
                case "SWT":
                    this.iconView.setImageDrawable(
                            new BitmapDrawable(context.getResources(), this.swtIconProvider.getBitmap()));
                    break;
                case "ShoutOut":
                    this.iconView.setImageDrawable(
                            new BitmapDrawable(context.getResources(), this.shoutOutIconProvider.getBitmap()));
                    break;
                case "Launcher":
                    this.iconView.setImageDrawable(
                            new BitmapDrawable(context.getResources(), this.launcherIconProvider.getBitmap()));
                    break;
                case "Survey":
                    this.iconView.setImageDrawable(
                            new BitmapDrawable(context.getResources(), this.surveyIconProvider.getBitmap()));
                    break;
                // These two kinds are colour strings and are drawn as circles. The default case
                // also parses the kind as a colour, so a kind that is not a valid colour string
                // throws; the catch below logs it and the row is left without an icon.
                case "#FF00EB97":
                case "#FFFF6060":
                    this.iconView.setImageDrawable(createOvalIcon(item.first));
                    break;
                default:
                    this.iconView.setImageDrawable(createRectIcon(item.first));
            }

            return row;
        } catch (Exception e) {
            AbbiLog.error("Failed to create filter " + e.getMessage());
            return row;
        }
    }
}
