/*
 * Builds a full-screen sliding bar: a dimmed left column with an X button beside a white panel
 * whose top part, contentLayout, shows a subclass-supplied icon, a title from getMainTitle, a
 * one-line message and a more button that starts hidden, above a footer area. show() attaches the
 * bar to the current root view group and slides it in from the right. hide() slides it out,
 * detaches it and notifies the DismissListener. The landscape flag is set from the screen size in
 * the constructor and again in updateLayout, and it picks the size and position of the icon, more
 * button, content height and actions row. Child views get increasing ids from nextViewId so
 * RelativeLayout rules can refer to them.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The constructor calls createIcon and getMainTitle while it builds contentLayout, so subclass
 * overrides run before the subclass constructor body and must not depend on subclass fields.
 */
public abstract class BaseBarView extends LinearLayout {

    /**
     * Notified only after the slide-out in hide() ends and the bar has been removed from a parent;
     * may be null.
     */
    private DismissListener listener;
    private View dividerView;
    protected ImageButton moreButton;
    private ImageView iconView;
    /**
     * Each builder takes an id with nextViewId++, so the close column gets 1, contentLayout 2, the
     * icon 3 and the title 4, and subclasses continue from there.
     */
    protected int nextViewId = 1;
    /**
     * Set by show() and cleared by hide() at the start of each call, not when the animation ends;
     * isShown returns it.
     */
    private boolean shown;
    protected RelativeLayout contentLayout;
    protected TextView titleView;
    protected TextView messageView;
    /**
     * Assigned only by subclasses; updateLayout repositions it when it is non-null.
     */
    protected LinearLayout actionsContainer;
    protected RelativeLayout footerLayout;
    /**
     * True when the screen width exceeds its height.
     */
    protected boolean landscape;

    public interface DismissListener {
        void onDismissed();
    }

    public BaseBarView(Context context, DismissListener listener) {
        super(context);

        this.listener = listener;

        setOrientation(HORIZONTAL);

        // Forced left-to-right so the close column stays the leftmost child of this horizontal
        // layout in right-to-left locales.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        setTag("WALKME_VIEW");

        // Any exception while building is logged and the partly built view is kept, which is why
        // later methods check fields for null.
        try {
            Point screenSize = ViewUtils.getScreenSize();
            landscape = screenSize.x > screenSize.y;

            // The close column has weight 1 against the content panel's 6.5, so it gets 1/7.5 of
            // the width: on a 750 px wide bar, 100 px against 650 px.
            addView(createCloseButtonLayout(context));

            // Must run after landscape is set, because it picks the content height and icon
            // placement from it.
            contentLayout = createContentLayout(context);

            //Horizontal line
            dividerView = new View(context);
            dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));

            // A 1 dp line inset 15 dp on each side and pinned to the bottom of contentLayout;
            // setHighlighted hides and shows it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.leftMargin = ViewUtils.dpToPx(15);
            params.rightMargin = ViewUtils.dpToPx(15);
            contentLayout.addView(dividerView, params);

            // Puts the divider and elevation in the unhighlighted state; nothing changes if the
            // divider is already visible.
            setHighlighted(false);

            RelativeLayout layout = new RelativeLayout(context);
            layout.setBackgroundColor(Color.WHITE);

            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 6.5f;
            addView(layout, layoutParams);

            layout.addView(contentLayout);

            footerLayout = new RelativeLayout(context);
            footerLayout.setBackgroundColor(Color.WHITE);

            RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The footer fills the space under contentLayout; this rule needs contentLayout to
            // have an id, which createContentLayout assigns.
            footerParams.addRule(RelativeLayout.BELOW, contentLayout.getId());
            footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            footerParams.leftMargin = ViewUtils.dpToPx(0);
            footerParams.bottomMargin = ViewUtils.dpToPx(1);
            layout.addView(footerLayout, footerParams);

            // Makes the bar take taps on its empty areas, so they do not fall through to the views
            // beneath it.
            setClickable(true);

            ViewCompat.setElevation(this, 10);

            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // When the bar leaves the window while shown, hide() clears the flag; it is
                    // removed and the listener is called only if it still has a parent when the
                    // animation ends.
                    if (shown)
                        hide();
                }
            });
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Builds one action cell: a centred 24 dp icon 10 dp from the top over a label 14 dp high and
     * 8 dp above the bottom, with the click set on the whole cell. Width 0 with weight 1 gives
     * every cell in the row an equal share.
     */
    private RelativeLayout createActionItem(Context context, String title, String iconImageName, View.OnClickListener listener) {
        RelativeLayout layout = new RelativeLayout(context);

        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(Color.parseColor("#202225"));
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(14));
        params.bottomMargin = ViewUtils.dpToPx(8);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(textView, params);

        ImageView imageView = new ImageView(context);
        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(24), ViewUtils.dpToPx(24));
        params.topMargin = ViewUtils.dpToPx(10);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(imageView, params);

        // The icon is loaded by key through ResourceCache straight into the ImageView.
        ResourceCache.getInstance().loadImage(iconImageName, imageView);

        layout.setOnClickListener(listener);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        layout.setLayoutParams(layoutParams);

        return layout;
    }

    /**
     * Animates translationX between the screen width and 0. On a 1080 px wide screen, opening goes
     * from 1080 to 0 (slides in from the right) and closing goes from 0 to 1080. Returns null if
     * building fails, and callers then skip the animation.
     */
    private ObjectAnimator createSlideAnimator(boolean isOpen) {
        ObjectAnimator animator = null;

        try {
            Point point = ViewUtils.getScreenSize();

            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(BaseBarView.this.TRANSLATION_X, isOpen ? point.x : 0, !isOpen ? point.x : 0);
            animator = ObjectAnimator.ofPropertyValuesHolder(this, holder);
            animator.setDuration(300);
            animator.setInterpolator(new LinearOutSlowInInterpolator());
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
            animator = null;
        }

        return animator;
    }

    /**
     * Left column: black with alpha 0.7 applied, holding a transparent X button 34 dp from the top
     * that spans its width and calls hide().
     */
    private RelativeLayout createCloseButtonLayout(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(ViewUtils.applyAlpha(Color.BLACK, 0.7f));
        layout.setId(nextViewId++);

        Button closeButton = new Button(context);
        closeButton.setText("X");
        closeButton.setTextColor(Color.parseColor("#aabed2"));
        closeButton.setTextSize(20);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dpToPx(34);
        layout.addView(closeButton, params);

        return layout;
    }

    /**
     * Builds the top panel, 96 dp high in landscape and 200 dp in portrait. The 64 dp icon sits 16
     * dp from the left, centred vertically in landscape or 40 dp from the top in portrait. Title
     * and message stack to its right, aligned with its top, and tapping the icon hides the bar.
     */
    private RelativeLayout createContentLayout(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(nextViewId++);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(landscape ? 96 : 200));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.setLayoutParams(params);

        layout.setBackgroundColor(Color.WHITE);

        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(64), ViewUtils.dpToPx(64));
        if (landscape)
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = ViewUtils.dpToPx(40);
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = ViewUtils.dpToPx(16);
        iconView = createIcon(context);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        // Set after createIcon, so it replaces any id the subclass gave the view, and the title
        // rules below can anchor to it.
        iconView.setId(nextViewId++);
        layout.addView(iconView, params);

        titleView = new TextView(context);
        titleView.setId(nextViewId++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20);
        // The title is read once here, during construction.
        titleView.setText(getMainTitle());
        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(24));
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        params.leftMargin = ViewUtils.dpToPx(5);
        layout.addView(titleView, params);

        messageView = new TextView(context);
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(24);
        messageView.setTypeface(null, Typeface.BOLD);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        // The message is clipped to one line with a trailing ellipsis inside a fixed 200 by 40 dp
        // box.
        messageView.setMaxLines(1);
        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(40));
        params.addRule(RelativeLayout.BELOW, titleView.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        layout.addView(messageView, params);

        // Starts hidden, so subclasses choose when to show it. Its 66 dp box hangs 9 dp past the
        // right edge because of the negative right margin.
        moreButton = new ImageButton(context);
        moreButton.setVisibility(GONE);
        moreButton.setBackground(null);
        ResourceCache.getInstance().loadImage(ButtonType.MORE_ICON, moreButton);
        params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(66), ViewUtils.dpToPx(66));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // updateLayout reapplies these same 6 dp and 24 dp top margins when the orientation
        // changes.
        params.topMargin = ViewUtils.dpToPx(landscape ? 6 : 24);
        params.rightMargin = ViewUtils.dpToPx(-9);
        layout.addView(moreButton, params);

        return layout;
    }

    protected abstract ImageView createIcon(Context context);

    /**
     * Returns a detached row of equal-width cells, one per ActionItem in list order, which the
     * caller must add itself; an empty list gives an empty row. Landscape: 240 by 64 dp, centred
     * vertically, 48 dp from the right. Portrait: full width, 72 dp high, along the bottom.
     */
    protected LinearLayout createActionsLayout(Context context, List<ActionItem> actions) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        for (ActionItem actionItem : actions) {
            layout.addView(createActionItem(context, actionItem.getTitle(), actionItem.getIconKey(), actionItem.getListener()));
        }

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
        return layout;
    }

    /**
     * Non-static inner class, so an instance can only be created with an enclosing bar. Holds the
     * label, ResourceCache image key and click listener for one action cell.
     */
    public class ActionItem {
        private String title;
        private String iconKey;
        private OnClickListener listener;

        public ActionItem(String title, String iconKey, OnClickListener listener) {
            this.title = title;
            this.iconKey = iconKey;
            this.listener = listener;
        }

        public String getTitle() {
            return title;
        }

        public String getIconKey() {
            return iconKey;
        }

        public OnClickListener getListener() {
            return listener;
        }
    }

    /**
     * The highlight state is read from the divider. true hides the divider and lifts contentLayout
     * to elevation 20, and false shows it and drops the elevation to 0. A request that matches the
     * current state does nothing, so calling setHighlighted(true) twice changes the views once.
     */
    protected void setHighlighted(boolean isBold) {
        RelativeLayout layout = contentLayout;

        try {
            if (layout != null && (isBold != (dividerView.getVisibility() == View.INVISIBLE))) {
                dividerView.setVisibility(isBold ? View.INVISIBLE : View.VISIBLE);
                ViewCompat.setElevation(contentLayout, isBold ? 20 : 0);
            }
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Sets shown first, then adds the bar only if it has no parent, so a second call while it is
     * attached changes nothing else.
     */
    public void show() {

        try {
            shown = true;
            if (getParent() == null) {

                ViewGroup root = ViewUtils.getRootViewGroup();
                Activity activity = AppInspector.getInstance().getCurrentActivity();
                // The bar is sized to the usable area of the root, not the full screen.
                Point screenSize = ViewUtils.getUsableSize(activity, root);

                int topMargin = 0;

                // With an action bar present, the bar is pushed down by the status bar height.
                if (ActivityHelper.hasActionBar(activity))
                    topMargin = ViewUtils.getStatusBarHeight(activity);

                // A null animator means none could be built, and the bar is then added without
                // sliding.
                ObjectAnimator animator = createSlideAnimator(true);
                if (animator != null)
                    animator.start();

                // The layout params must match the root's type: FrameLayout params for a
                // FrameLayout root on API 23 and lower, and RelativeLayout params with a
                // top-alignment rule otherwise.
                if (root instanceof FrameLayout && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenSize.x, screenSize.y);
                    params.topMargin = topMargin;
                    root.addView(this, params);
                }
                else {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.topMargin = topMargin;
                    root.addView(this, params);
                }
            }
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Clears shown at once. The view is removed and the listener called only when the slide-out
     * ends and the bar still has a parent, so hiding a detached bar notifies no one. If no
     * animator could be built, the bar stays attached.
     */
    public void hide() {
        shown = false;

        try {
            ObjectAnimator animator = createSlideAnimator(false);
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (getParent() != null) {
                            ((ViewGroup) getParent()).removeView(BaseBarView.this);
                            if (listener != null)
                                listener.onDismissed();
                        }
                    }
                });

                animator.start();
            }
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Re-reads the orientation and reapplies the size-dependent layout: icon position, more button
     * top margin, content height and the actions row geometry. Subclass overrides rely on
     * landscape being refreshed here before their own changes.
     */
    public void updateLayout() {

        Point screenSize = ViewUtils.getScreenSize();
        landscape = screenSize.x > screenSize.y;

        if (iconView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(64), ViewUtils.dpToPx(64));
            if (landscape)
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.topMargin = ViewUtils.dpToPx(40);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = ViewUtils.dpToPx(16);
            iconView.setLayoutParams(params);
        }
        if (moreButton != null) {
            // The more button and contentLayout have their existing params changed in place, which
            // keeps their other rules.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
            params.topMargin = ViewUtils.dpToPx(landscape ? 6 : 24);

        }
        if (contentLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            params.height = ViewUtils.dpToPx(landscape ? 96 : 200);
        }

        if (actionsContainer != null) {
            RelativeLayout.LayoutParams params;
            if (landscape) {
                params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = ViewUtils.dpToPx(48);
            }
            else {
                params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionsContainer.setLayoutParams(params);
        }
    }

    /**
     * Called from the constructor through createContentLayout, before subclass fields are set.
     */
    protected abstract String getMainTitle();

    /**
     * Reports the show/hide flag rather than View visibility, so it is true from show() until
     * hide(), including while sliding in and whatever the ancestors' visibility.
     */
    @Override
    public boolean isShown() {
        return shown;
    }
}
