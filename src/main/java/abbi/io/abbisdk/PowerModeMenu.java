/*
 * Builds the power mode bar: a round primary-colour icon, the title POWER MODE, the app name as
 * its message, and six actions. APP INFO and EXIT POWER MODE go in the action row that the base
 * class lays out in contentLayout. NEW CAPTURE, CAPTURED ITEMS, PREVIEW & EDIT and SIMULATE form a
 * two-by-two grid in footerLayout. Every action hides the menu, then calls the matching
 * PowerModeListener method if there is a listener. The grid is sized by orientation when built,
 * and updateLayout sizes it again from the current landscape flag.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PowerModeMenu extends BaseBarView 
{
    public interface PowerModeListener extends DismissListener 
    {
        
        void onNewCapture();
        
        void onCapturedItems();
        
        void onPreviewAndEdit();
        
        void onAppInfo();
        
        void onSimulate();
        
        void onExitPowerMode();
    }

    /**
     * Read when a tile is tapped, not when it is built, so it may be null; each click handler
     * checks it before calling.
     */
    private PowerModeListener listener;

    /**
     * The two-row grid in the footer, kept so updateLayout can give it new layout params. It stays
     * null until createCloseButtonLayout has run.
     */
    private LinearLayout contentLayout2;
    
    public PowerModeMenu(Context context, PowerModeListener mListener)
    {
        super(context, mListener);
        registerImages();
        listener = mListener;

        List<ActionItem> actions = new ArrayList<>();

        actions.add(new ActionItem("APP INFO", 
                                    DrawableIds.appInfoIcon,
                                    new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) 
                {
                    listener.onAppInfo();
                }
            }
        }));
        
        actions.add(new ActionItem("EXIT POWER MODE", 
                                    DrawableIds.exitPowerModeIcon,
                                    new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
                if (listener != null)
                {
                    listener.onExitPowerMode();
                }
            }
         }));
        
        actionsContainer = createActionsLayout(context, actions);

        contentLayout.addView(actionsContainer);
        
        // Skipped when the base class left messageView null; otherwise it shows the app name from
        // UserData.
        if (messageView != null)
        {
            messageView.setText(UserData.getInstance().getAppName());
        }
        // The grid is built after the top actions and is attached to footerLayout rather than
        // contentLayout.
        createCloseButtonLayout(context);
    }

    /**
     * Builds one tile. The outer layout has width 0 and weight 1, so tiles in a row split its
     * width equally, and it holds a centred 140 by 114 dp box with the label inside. The icon is
     * added to the outer layout and the click listener to the inner box, and the icon image is set
     * through ResourceCache by key.
     */
    private RelativeLayout createActionItem(Context context, String text, String drawableId, View.OnClickListener listener)
    {
        RelativeLayout rlItem = new RelativeLayout(context);
        RelativeLayout rlSubItem = new RelativeLayout(context);
        RelativeLayout.LayoutParams itemLp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(140), ViewUtils.dpToPx(114));
        itemLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlItem.addView(rlSubItem, itemLp);
        TextView textItem = new TextView(context);
        textItem.setText(text);
        textItem.setTextColor(Color.parseColor("#202225"));
        textItem.setTextSize(13);
        textItem.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams textItemLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label starts 80 dp down in the box, below the icon, which starts 26 dp down in the
        // outer tile.
        textItemLp.topMargin = ViewUtils.dpToPx(80);
        textItemLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlSubItem.addView(textItem, textItemLp);
        ImageView imgItem = new ImageView(context);
        RelativeLayout.LayoutParams imgItemLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgItemLp.topMargin = ViewUtils.dpToPx(26);
        imgItemLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlItem.addView(imgItem, imgItemLp);
        ResourceCache.getInstance().loadImage(drawableId, imgItem);
        rlSubItem.setOnClickListener(listener);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
        itemParams.weight = 1;
        rlItem.setLayoutParams(itemParams);
        return rlItem;
    }

    /**
     * Lays tiles side by side with a grey divider between them but none at the ends. Height 0 with
     * weight 1 makes rows in a vertical parent share its height equally, so each of the two grid
     * rows gets half.
     */
    private LinearLayout createRow(Context context, List<ActionItem> actions)
    {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        for (ActionItem item : actions)
        {
            RelativeLayout aItem = createActionItem(context, item.getTitle(), item.getIconKey(), item.getListener());
            row.addView(aItem);
        }

        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#7f7f7f"));
        row.setDividerDrawable(drawable);
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        rowParams.weight = 1;

        row.setLayoutParams(rowParams);
        return row;
    }


    /**
     * Builds the four-tile grid as two rows of two and places it in the footer with
     * orientation-dependent params.
     */
    private void createCloseButtonLayout(Context context)
    {
        List<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem("NEW CAPTURE",
                                            DrawableIds.newCaptureIcon,
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v) {

                                                    hide();

                                                    if (listener != null) {
                                                        listener.onNewCapture();
                                                    }
                                                }
                                            }));

        actions.add(new ActionItem("CAPTURED ITEMS",
                                            DrawableIds.capturedItemsIcon,
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    hide();

                                                    if (listener != null)
                                                    {
                                                        listener.onCapturedItems();
                                                    }
                                                }
                                            }));

        LinearLayout row1 = createRow(context, actions);

        // Reusing the list is safe here because createRow has already turned both items into
        // views. Clearing it before that call would give an empty first row.
        actions.clear();

        actions.add(new ActionItem("PREVIEW & EDIT",
                                            DrawableIds.previewEditIcon,
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v) {

                                                    hide();

                                                    if (listener != null)
                                                    {
                                                        listener.onPreviewAndEdit();
                                                    }
                                                }
                                            }));

        actions.add(new ActionItem("SIMULATE",
                                            DrawableIds.simulateIcon,
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v) {
                                                    hide();
                                                    if (listener != null)
                                                    {
                                                        listener.onSimulate();
                                                    }

                                                }
                                            }));

        LinearLayout row2 = createRow(context, actions);

        contentLayout2 = new LinearLayout(context);
        contentLayout2.setOrientation(LinearLayout.VERTICAL);

        // The same grey divider is drawn between the two rows, matching the dividers between
        // tiles.
        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#7f7f7f"));
        contentLayout2.setDividerDrawable(drawable);
        contentLayout2.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        contentLayout2.addView(row1);
        contentLayout2.addView(row2);

        RelativeLayout.LayoutParams innerParams;

        // In landscape the grid fills the footer with 20 dp above and below. In portrait its
        // height is 0.86 of the screen size's x value, pinned to the top 36 dp down. For example,
        // an x of 1080 px gives (int)928.8 = 928 px.
        if (landscape)
        {
            innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            innerParams.topMargin = ViewUtils.dpToPx(20);
            innerParams.bottomMargin = ViewUtils.dpToPx(20);
        }
        else
        {
            float scale = 0.86f;
            int sizeY = (int)((float) ViewUtils.getScreenSize().x * scale);
            innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sizeY);
            innerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            innerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            innerParams.topMargin = ViewUtils.dpToPx(36);
        }

        // Side margins apply in both orientations.
        innerParams.leftMargin = ViewUtils.dpToPx(15);
        innerParams.rightMargin = ViewUtils.dpToPx(15);

        footerLayout.addView(contentLayout2, innerParams);
    }

    /**
     * Requests each of the six icon keys from ResourceCache with a null target view. It runs
     * before any tile asks for its icon.
     */
    private void registerImages()
    {
        ResourceCache.getInstance().loadImage(DrawableIds.newCaptureIcon, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.capturedItemsIcon, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.previewEditIcon, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.simulateIcon, (ImageView) null);

        ResourceCache.getInstance().loadImage(DrawableIds.appInfoIcon, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.exitPowerModeIcon, (ImageView) null);
    }
    
    @Override
    protected ImageView createIcon(Context context) 
    {
        // Puts a filled oval in the primary colour behind the power mode icon. CENTER_INSIDE
        // scales the image down to fit but never up.
        ImageView view = ActivityHelper.createImageView(ViewUtils.dpToPx(1), DrawableIds.powerModeIcon, null, context);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor(ThemeColors.primaryColor)); // Changes this drawbale to use a single color instead of a gradient
        ViewUtils.setBackground(view, gd);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    /**
     * Reapplies the grid params after the base class updates its own layout, using the same rules
     * as when the grid was built, so a change in the landscape flag resizes it. Before the grid
     * exists, only the base update runs.
     */
    @Override
    public void updateLayout()
    {
        super.updateLayout();

        if (contentLayout2 != null)
        {
            RelativeLayout.LayoutParams params;

            if (landscape)
            {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = ViewUtils.dpToPx(20);
                params.bottomMargin = ViewUtils.dpToPx(20);
            }
            else
            {
                float scale = 0.86f;
                // Recomputed from the current screen size on each call, so the portrait height
                // follows the size at update time.
                int sizeY = (int)((float) ViewUtils.getScreenSize().x * scale);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sizeY);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.topMargin = ViewUtils.dpToPx(36);
            }

            params.leftMargin = ViewUtils.dpToPx(15);
            params.rightMargin = ViewUtils.dpToPx(15);

            contentLayout2.setLayoutParams(params);
        }
    }

    @Override
    protected String getMainTitle()
    {
        return "POWER MODE";
    }
}
