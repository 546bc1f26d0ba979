/*
 * Preview-mode bar that switches between two panels inside the inherited contentLayout: an actions
 * row with refresh and stop buttons, and a step panel showing a step number and its text.
 * onStepSelected picks the panel through this class's own createSlideAnimator, which swaps views
 * without animating, and show() always starts on the actions row. The more button is visible only
 * with the actions row and opens a popup menu whose choices, like the action buttons, hide the bar
 * and then call the PreviewListener. updateLayout gives the step panel the same landscape and
 * portrait geometry as the actions row, so both occupy the same spot.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Panels are built after the superclass constructor, so inherited fields such as landscape,
 * moreButton and contentLayout are already set when this constructor uses them.
 */
public class PreviewBarView extends PromotionOverlay {

    private RelativeLayout containerLayout;
    private TextView stepNumberView;
    private TextView textView;
    private View dividerView2;
    /**
     * May be null; every callback checks it before use.
     */
    private PreviewListener listener;
    /**
     * languageIcon and previewIcon are never added to the layout; they only hold drawables loaded
     * by ResourceCache that become the popup menu item icons.
     */
    private ImageView languageIcon;
    private ImageView previewIcon;
    /**
     * Only the latest popup is kept; it is dismissed before a new one opens and when the bar
     * hides.
     */
    private PopupMenu popupMenu;

    public PreviewBarView(Context context, WMPromotionObject promotion, PreviewListener listener) {
        super(context, promotion, listener);

        this.listener = listener;

        List<ActionItem> actions = new ArrayList<>();
        // Each action hides the bar first, then calls the listener if one is set.
        actions.add(new ActionItem("REFRESH CAMPAIGN", ButtonType.REFRESH_CAMPAIGN_ICON, new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                if (PreviewBarView.this.listener != null)
                    PreviewBarView.this.listener.onRefreshCampaign();
            }
        }));
        actions.add(new ActionItem("STOP PREVIEW", ButtonType.STOP_PREVIEW_ICON, new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                if (PreviewBarView.this.listener != null)
                    PreviewBarView.this.listener.onStopPreview();
            }
        }));
        // Stored in the inherited actionsContainer so the base updateLayout repositions it.
        actionsContainer = createActionsLayout(context, actions);

        // Builds the step panel, which stays detached until a step is selected.
        containerLayout = createCloseButtonLayout(context);
        // Attaches the actions row to contentLayout and shows the more button as the starting
        // state.
        createSlideAnimator(false);

        // Installs the more button's popup handler.
        updatePadding();

        languageIcon = new ImageView(context);
        previewIcon = new ImageView(context);

        ResourceCache.getInstance().loadImage(ButtonType.CHANGE_LANGUAGE_ICON, languageIcon);
        ResourceCache.getInstance().loadImage(ButtonType.PREVIEW_ANOTHER_ICON, previewIcon);
    }

    /**
     * Builds the step panel: a "STEP #:" row and, 8 dp below it, a "TEXT:" row. Each row is 24 dp
     * high and has an 80 dp label with a 200 dp value view to its right, and a 1 dp vertical
     * divider runs down the left edge. The outer geometry matches the actions row: 240 by 64 dp,
     * centred vertically and 48 dp from the right in landscape; full width and 72 dp along the
     * bottom in portrait.
     */
    private RelativeLayout createCloseButtonLayout(Context context) {

        RelativeLayout layout = new RelativeLayout(context);

        RelativeLayout.LayoutParams params;
        if (landscape) {
            params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = ViewUtils.dpToPx(48);
        }
        else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(params);

        RelativeLayout stepLayout = new RelativeLayout(context);
        RelativeLayout textLayout = new RelativeLayout(context);

        TextView keyTV = new TextView(context);
        keyTV.setText("STEP #:");
        keyTV.setTextColor(Color.parseColor("#aabed2"));
        keyTV.setTextSize(13);
        keyTV.setId(nextViewId++);

        int keyId = keyTV.getId();

        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(80), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = ViewUtils.dpToPx(16);
        stepLayout.addView(keyTV, params);

        TextView keyTV2 = new TextView(context);
        keyTV2.setText("TEXT:");
        keyTV2.setTextColor(Color.parseColor("#aabed2"));
        keyTV2.setTextSize(13);
        keyTV2.setId(nextViewId++);

        int keyId2 = keyTV2.getId();

        textLayout.addView(keyTV2, params);

        stepNumberView = new TextView(context);
        stepNumberView.setTextColor(Color.parseColor("#202225"));
        stepNumberView.setTextSize(15);

        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.RIGHT_OF, keyId);
        stepLayout.addView(stepNumberView, params);

        textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#202225"));
        textView.setTextSize(15);

        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.RIGHT_OF, keyId2);
        textLayout.addView(textView, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(24));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(stepLayout, params);
        // The id is set after addView but before the BELOW rule below reads it with getId, which
        // is all that rule needs.
        stepLayout.setId(nextViewId++);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(24));
        params.addRule(RelativeLayout.BELOW, stepLayout.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = ViewUtils.dpToPx(8);
        layout.addView(textLayout, params);

        //Vertical line
        dividerView2 = new View(context);
        dividerView2.setBackgroundColor(Color.parseColor("#7f7f7f"));

        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(1), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(dividerView2, params);

        // The divider shows only in landscape, where the panel is a 240 dp box at the right rather
        // than a full-width strip.
        dividerView2.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);

        return layout;
    }

    /**
     * Does nothing until the step panel exists; the step is written as a plain decimal, so 3
     * becomes "3".
     */
    private void setStepAndText(int step, String text) {
        if (containerLayout != null) {
            if (stepNumberView != null)
                stepNumberView.setText(String.format("%d", step));
            if (textView != null)
                textView.setText(text);
        }
    }

    /**
     * Swaps panels without animating: isNext true detaches the actions row and attaches the step
     * panel, and false does the reverse. A panel is added only when it has no parent, so repeated
     * calls with the same argument leave one copy. addView without params keeps the params already
     * set on the panel. The more button becomes INVISIBLE, keeping its space, with the step panel
     * and VISIBLE with the actions row.
     */
    private void createSlideAnimator(boolean isNext) {

        View dstView = isNext ? containerLayout : actionsContainer;
        View oldView = isNext ? actionsContainer : containerLayout;

        //Remove the view currently shown
        if (oldView != null && oldView.getParent() != null)
            ((ViewGroup) oldView.getParent()).removeView(oldView);

        if (dstView != null && dstView.getParent() == null)
            contentLayout.addView(dstView);

        if (moreButton != null)
            moreButton.setVisibility(isNext ? INVISIBLE : VISIBLE);
    }

    /**
     * Only wires the more button's click handler. Each click dismisses any open popup and builds a
     * new one with item id 0 to preview another campaign and 1 to change language, using the
     * preloaded drawables as icons.
     */
    private void updatePadding() {
        if (moreButton != null) {
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (popupMenu != null)
                        popupMenu.dismiss();

                    popupMenu = new PopupMenu(getContext(), view);
                    popupMenu.getMenu().add(Menu.NONE, 0, 0, "Preview Another Campaign").setIcon(previewIcon.getDrawable());
                    popupMenu.getMenu().add(Menu.NONE, 1, 0, "Change Campaign Language").setIcon(languageIcon.getDrawable());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // With no listener, a choice only closes the menu. Otherwise the bar
                            // hides before the matching callback runs, and the click is always
                            // reported as handled.
                            if (listener != null) {
                                hide();
                                switch (item.getItemId()) {
                                    case 0:
                                        listener.onPreviewAnother();
                                        break;
                                    case 1:
                                        listener.onChangeLanguage();
                                        break;
                                }
                            }

                            return true;
                        }
                    });

                    // Menu icons are hidden by default; enable them through the hidden MenuBuilder API
                    if (popupMenu.getMenu() instanceof MenuBuilder) {
                        // setOptionalIconsVisible is looked up by name on the menu's runtime
                        // class. If that fails, the error is logged and the menu opens without
                        // icons.
                        try {
                            Method method = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                            method.setAccessible(true);
                            method.invoke(popupMenu.getMenu(), true);
                        } catch (Exception e) {
                            AbbiLog.error(e.getMessage());
                        }
                    }

                    popupMenu.show();
                }
            });
        }

    }

    @Override
    protected int getPanelType() {
        return 0;
    }

    /**
     * Called from the base constructor before this class's fields are assigned, so it uses only
     * its argument and static helpers. The preview badge is drawn centred inside a green oval
     * background.
     */
    @Override
    protected ImageView createIcon(Context context) {
        ImageView imageView = ActivityHelper.createImageView(ViewUtils.dpToPx(1), ButtonType.PREVIEW_BADGE_ICON, null, context);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(ThemeColors.greenColor));

        ViewUtils.setBackground(imageView, circle);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return imageView;
    }

    /**
     * Step -1 together with null text means no step, and the actions row is shown. Any other pair
     * fills and shows the step panel: (2, "Tap Next") shows step 2 with that text.
     */
    @Override
    protected void onStepSelected(int stepNumber, String text) {
        if (stepNumber == -1 && text == null)
            createSlideAnimator(false);
        else {
            setStepAndText(stepNumber, text);
            createSlideAnimator(true);
        }
    }

    @Override
    public void onStepClick(Point point) {
        super.onStepClick(point);
    }

    /**
     * After the base show, the actions row is restored, so a step panel shown earlier never
     * carries over to a new showing.
     */
    @Override
    public void show() {
        super.show();

        createSlideAnimator(false);
    }

    /**
     * Also closes any open popup menu so it does not stay on screen after the bar slides away.
     */
    @Override
    public void hide() {
        super.hide();

        if (popupMenu != null)
            popupMenu.dismiss();
    }

    /**
     * The base call refreshes landscape first. The step panel then gets the same geometry the
     * actions row receives, and the divider follows the new orientation.
     */
    @Override
    public void updateLayout() {
        super.updateLayout();

        if (containerLayout != null) {
            RelativeLayout.LayoutParams params;
            if (landscape) {
                params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = ViewUtils.dpToPx(48);
            }
            else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerLayout.setLayoutParams(params);
        }

        if (dividerView2 != null)
            dividerView2.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A constant, so it can be returned while the base constructor is still running.
     */
    @Override
    protected String getMainTitle() {
        return "PREVIEWING";
    }

    /**
     * Adds the preview actions to OverlayListener; the same object is also passed to the
     * superclass constructor.
     */
    public interface PreviewListener extends OverlayListener {
        void onRefreshCampaign();

        void onStopPreview();

        void onChangeLanguage();

        void onPreviewAnother();
    }
}
