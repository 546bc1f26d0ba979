/*
 * An abstract overlay bar that shows a promotion's steps as a grid in a RecyclerView inside the
 * base bar's footerLayout, and reports taps on steps to an OverlayListener. The constructor sets
 * the title and requests the node images. It then binds the promotion: a PromotionGrid built from
 * the Tour's steps feeds a GridAdapter, and createCloseButtonLayout rebuilds the footer around
 * them. The grid, adapter, recyclerView and swipeRefresh fields are shared by every method;
 * clearViews nulls the views, so scrolling and padding do nothing until the layout is rebuilt. A
 * first tap on a node goes to the subclass's onStepSelected, and a second tap on the same node
 * hides the bar and reports the node to the listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * An overlay which displays the steps of a promotion as a grid. This class
 * is responsible for the layout, data and events of this grid view.
 */

public abstract class PromotionOverlay
        extends BaseBarView
        implements StepView.OnStepClickListener {

    /**
     * Gets the final choice when an already selected node is tapped again: onNodeDismissed if that
     * node is dismissible and active, otherwise onNodeSelected. The same object is also handed to
     * the base class.
     */
    public interface OverlayListener extends DismissListener {
        void onNodeSelected(Integer nodeId);
        void onNodeDismissed(Integer nodeId);
    }

    /**
     * Node picked by the last tap. A second tap on it commits the choice. show() resets it to
     * null, and so does a tap on an empty or unselectable cell.
     */
    private NodeItem selectedNode;
    private GridAdapter adapter;
    private PromotionGrid grid;
    private WMPromotionObject promotion;
    private OverlayListener listener;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /**
     * Running vertical scroll total in pixels. It starts at the panel's top padding and adds every
     * dy, and it decides whether the bar is highlighted.
     */
    private int scrollOffset;

    /**
     * Position and time of the last touch-down, compared on ACTION_UP to recognise a quick tap.
     */
    private Point downPoint;
    private long lastDownTime;

    public PromotionOverlay(Context context, WMPromotionObject promotion, OverlayListener listener) {
        super(context, listener);
        this.listener = listener;

        //Show the promotion name
        if ( messageView != null )
            messageView.setText(promotion.getName());

        preloadIcons();

        bindPromotion(context, promotion);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindPromotion(Context context, WMPromotionObject promotion) {
        // this.promotion is set before the cast to Tour. A promotion that is not a Tour throws,
        // and the error is only logged. In that case grid and adapter keep their old values (null
        // on the first call) and the layout is not rebuilt.
        try {
            this.promotion = promotion;
            Tour tour = (Tour) promotion;
            grid = new PromotionGrid(tour.getStepsById(), tour.getInitialStepId(), getPanelType(), tour.getPromotionEventsData().isShowAll());
            // The grid's selection starts at the tour's current step index.
            grid.setSelected(tour.getCurrentStepIndex());
            adapter = new GridAdapter(context, grid, this);
            createCloseButtonLayout(context);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    private void loadIcon(String key, ImageView imageView) {
        ResourceCache.getInstance().loadImage(key, imageView);
    }

    protected abstract int getPanelType();

    protected abstract void onStepSelected(int action, String type);

    /**
     * Rebuilds the footer from scratch: clearViews removes every child and nulls the views, then a
     * new RecyclerView is laid out with grid.getColumns() fixed columns. With no promotion it
     * returns after clearing, leaving the footer empty. Any exception is logged, and whatever was
     * added so far stays in place.
     */
    private void createCloseButtonLayout(Context context) {
        try {

            clearViews();

            if ( promotion == null )
                return;

            WMFixedGridLayoutManager layoutManager = new WMFixedGridLayoutManager();
            layoutManager.setColumnCount(grid.getColumns());

            recyclerView = new RecyclerView(context);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.setLayoutManager(layoutManager);
            // This decoration is the only one added here, so setConnectedPromotion can later fetch
            // it as decoration 0 to set its title.
            recyclerView.addItemDecoration(new StepConnectorDecoration(promotion != null ? promotion.getCampaignRevisionId() : ""));
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            //Initial scroll offset accounts for the top padding of layout mode 0
            scrollOffset = ViewUtils.dpToPx(getPanelType() == 0 ? 40 : 0);

            RelativeLayout.LayoutParams recyclerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            recyclerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            recyclerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            ViewGroup container = recyclerView;

            // Panel type 0 wraps the list in a SwipeRefreshLayout unless all steps are shown, and
            // gets a -70dp top margin. Other panels add the bare RecyclerView with a -108dp
            // margin.
            if ( getPanelType() == 0 ) {

                if ( !promotion.getPromotionEventsData().isShowAll() ) {

                    swipeRefresh = new SwipeRefreshLayout(context);
                    swipeRefresh.addView(recyclerView, recyclerLayoutParams);

                    // Reads the SwipeRefreshLayout's private mCircleView field by reflection and
                    // makes that view fully transparent, so the pull spinner is invisible. If the
                    // field is absent, the error is logged and the spinner stays visible.
                    try {
                        Field mCircleViewField = swipeRefresh.getClass().getDeclaredField("mCircleView");
                        mCircleViewField.setAccessible(true);
                        ImageView circleView = (ImageView) mCircleViewField.get(swipeRefresh);
                        circleView.setAlpha(0f);
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }

                    // The first pull calls collapseRefresh, which disables the wrapper, so the
                    // gesture works once per layout build.
                    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            collapseRefresh();
                        }
                    });

                    container = swipeRefresh;
                }

                // The first params object now belongs to the RecyclerView inside the wrapper and
                // keeps a zero top margin. The container gets its own params carrying the negative
                // margin.
                recyclerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                recyclerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recyclerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


                recyclerLayoutParams.topMargin = -ViewUtils.dpToPx(70);
            } else
                recyclerLayoutParams.topMargin = -ViewUtils.dpToPx(108);


            footerLayout.addView(container, recyclerLayoutParams);
            // Padding depends on the grid's column count and the screen width. It is computed once
            // the container is in the footer.
            updatePadding();

            // A tap is an ACTION_UP within 500 ms of the last ACTION_DOWN and under 100 px from it
            // on both axes. Such a tap is reported as onStepClick with no position. Returning
            // false lets the RecyclerView and its cells still handle the event.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastDownTime = System.currentTimeMillis();
                        downPoint = new Point((int)event.getX(), (int)event.getY());
                    }
                    else if ( event.getAction() == MotionEvent.ACTION_UP) {
                        if ( System.currentTimeMillis() - lastDownTime < 500L) {
                            if ( downPoint != null && Math.abs((int)event.getX() - downPoint.x) < 100 && Math.abs((int)event.getY() - downPoint.y) < 100) {
                                PromotionOverlay.this.onStepClick(null);
                            }
                        }
                    }

                    return false;
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example for panel type 0: the offset starts at 40dp, so scrolling down 50dp
                    // gives 90dp, which is over 80 and highlights the bar. Scrolling back 20dp
                    // gives 70dp and clears it. For other panels, any positive total highlights.
                    scrollOffset = scrollOffset + dy;
                    setHighlighted(scrollOffset > ViewUtils.dpToPx(getPanelType() == 0 ? 80 : 0));
                }


            });


        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Adds a 160dp icon 100dp from the top and a green caption 6dp from the top, then picks the
     * icon by promotion class. A walkthrough also gets a step-count line, and SWT hides the
     * caption. A class not listed gets no icon.
     */
    private void addHeaderViews(Context context, WMPromotionObject promotion) {

        if ( footerLayout == null )
            return;

        ImageView imageView = new ImageView(context);
        // The icon needs a fresh id so the step-count line can be placed BELOW it.
        imageView.setId(nextViewId++);
        RelativeLayout.LayoutParams ivLP = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(160), ViewUtils.dpToPx(160));
        ivLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivLP.topMargin = ViewUtils.dpToPx(100);
        footerLayout.addView(imageView, ivLP);

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.parseColor("#01b768"));
        textView.setTextSize(14);
        textView.setText(String.format("CONNECTED CAMPAIGN:\n%s", promotion.getName()));

        RelativeLayout.LayoutParams tvLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = ViewUtils.dpToPx(6);
        footerLayout.addView(textView, tvLP);


        switch (promotion.getCls()) {
            case SURVEY:
            case NATIVE_SURVEY: {

                loadIcon(DrawableIds.CONNECTED_SURVEY_ICON, imageView);
                break;
            }
            case WALKTHROUGH: {

                loadIcon(DrawableIds.CONNECTED_WALKTHROUGH_ICON, imageView);

                Tour tour = (Tour) promotion;

                TextView tvStepCount = new TextView(context);
                // The step index is zero-based, so index 2 of 5 steps shows "STEP 3 of 5".
                tvStepCount.setText(String.format("STEP %d of %d", tour.getCurrentStepIndex() + 1, tour.getStepCount()));
                tvStepCount.setTextColor(Color.parseColor("#202225"));
                tvStepCount.setTextSize(15);
                tvStepCount.setGravity(Gravity.CENTER_HORIZONTAL);

                RelativeLayout.LayoutParams tvStepLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(24));
                tvStepLP.addRule(RelativeLayout.BELOW, imageView.getId());
                tvStepLP.topMargin = ViewUtils.dpToPx(24);
                footerLayout.addView(tvStepCount, tvStepLP);

                break;

            }
            case SWT: {

                loadIcon(DrawableIds.CONNECTED_SWT_ICON, imageView);
                textView.setVisibility(View.GONE);

                break;
            }
            case PROMOTION: {

                loadIcon(DrawableIds.CONNECTED_PROMOTION_ICON, imageView);
                break;
            }
            case LAUNCHER: {

                loadIcon(DrawableIds.CONNECTED_LAUNCHER_ICON, imageView);
                break;
            }
        }

    }

    /**
     * Turns grid coordinates into a row-major adapter index. With 3 columns, point (1,2) gives
     * 2*3+1 = 7.
     */
    private void smoothScrollTo(Point position) {
        if ( position == null || recyclerView == null || grid == null)
            return;

        int index = position.y * grid.getColumns() + position.x;
        recyclerView.smoothScrollToPosition(index);
    }

    /**
     * Centres the grid with side padding. The content is 152dp per column, and the limit is 86% of
     * the screen width.
     */
    private void updatePadding() {

        if ( recyclerView == null || grid == null )
            return;

        Point screenSize = ViewUtils.getScreenSize();
        int width = ViewUtils.dpToPx(grid.getColumns() * 152);
        float limit = screenSize.x * .86f;

        int relativePadding;

        if ( width < limit ) {
            // The limit is truncated to int before subtracting. Example: a 1080 px screen gives a
            // limit of 928.8, truncated to 928. If two columns are 912 px, each side gets
            // (928-912)/2 = 8 px. A wider grid gets 15dp instead.
            relativePadding = (int)((int)limit - width) / 2;
        } else
            relativePadding = ViewUtils.dpToPx(15);

        recyclerView.setPadding(relativePadding,0,relativePadding,0);
    }

    /**
     * Plays a 200 ms animation on the wrapper that sets its top margin to -30dp on every frame,
     * ignoring interpolatedTime. It then stops the refresh indicator and disables further pulls.
     * It does nothing when there is no wrapper.
     */
    private void collapseRefresh() {
        if (swipeRefresh != null) {
            try {
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                        layoutParams.topMargin = -ViewUtils.dpToPx(30);
                        swipeRefresh.setLayoutParams(layoutParams);
                    }

                };
                anim.setDuration(200);
                swipeRefresh.setAnimation(anim);
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(false);

            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }

    }

    /**
     * Removes every footer child, including any header views from addHeaderViews. It drops the
     * view references so later calls see null and skip.
     */
    private void clearViews() {

        if ( footerLayout != null ) {

            if ( footerLayout.getChildCount() > 0 )
                footerLayout.removeAllViews();
        }

        swipeRefresh = null;
        recyclerView = null;

    }

    @Override
    public void onStepClick(Point position) {

        if ( grid != null ) {

            // A cell that cannot be selected is treated like a tap on empty space: the position
            // and node are cleared.
            NodeItem n = grid.getCellAt(position);
            if ( n != null && !n.isSelectable() ) {
                position = null;
                n = null;
            }

            if ( n != null ) {
                // A repeat tap commits the node only when a listener is set; without one it just
                // refreshes. The bar is hidden before the callback runs.
                if ( n == selectedNode ) {

                    if ( listener != null ) {

                        hide();

                        if ( selectedNode.isDismissible() && selectedNode.isActive() )
                            listener.onNodeDismissed(selectedNode.getNodeId());
                        else
                            listener.onNodeSelected(selectedNode.getNodeId());
                    }

                } else
                    onStepSelected(n.getAction(), n.getStepLabel());
            } else {
                // With no node, the subclass is told -1 and a null label.
                onStepSelected(-1,null);
            }

            // A committed node stays as selectedNode, so the next tap on it commits again, until
            // show() resets it.
            selectedNode = n;

            // A null position clears the highlight.
            grid.setHighlight(position);

            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    //Marks the node as the current one and scrolls the grid to it, on the main thread
    public void selectPromotionNode(final Integer nodeId) {


        final PromotionOverlay me = this;

        // Posting to the main looper lets this be called from any thread. grid and adapter are
        // checked when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (grid == null || adapter == null)
                        return;

                    grid.setSelected(nodeId);
                    adapter.notifyDataSetChanged();

                    Point position = grid.getPointOf(nodeId);
                    // smoothScrollTo ignores a null point, for example when the id has no cell.
                    me.smoothScrollTo(position);

                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }

            }
        });
    }

    /**
     * Unlike selectPromotionNode, this runs on the caller's thread. RecyclerView adapter
     * notifications belong on the main thread, so call it from there.
     */
    public void setNodeStatus(Integer nodeId, final int status) {
        if ( grid == null )
            return;

        grid.setStatus(nodeId, status);

        if ( adapter != null )
            adapter.notifyDataSetChanged();
    }

    @Override
    public void show() {

        // Each showing starts with no highlight and no selected node, so the next node tap is
        // treated as a first tap.
        super.show();

        if (grid != null && adapter != null) {
            grid.setHighlight(null);
            adapter.notifyDataSetChanged();
        }

        selectedNode = null;
    }


    @Override
    public void updateLayout() {
        super.updateLayout();
        // Rebuilding the footer also removes any header views added by setConnectedPromotion.
        createCloseButtonLayout(getContext());
    }

    /**
     * A null promotion is ignored. Otherwise the footer is cleared first. SWT is rebound, which
     * rebuilds the grid and list, and then gets headers and a decoration title. Other classes only
     * get headers, and recyclerView stays null.
     */
    public void setConnectedPromotion(WMPromotionObject promotion) {

        if ( promotion != null ) {

            clearViews();

            switch (promotion.getCls()) {
                case SWT: {
                    bindPromotion(getContext(), promotion);
                    addHeaderViews(getContext(), promotion);

                    if (recyclerView != null && recyclerView.getItemDecorationCount() > 0) {
                        StepConnectorDecoration dec = (StepConnectorDecoration) recyclerView.getItemDecorationAt(0);
                        dec.setTitle(promotion.getName());
                        recyclerView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                default: {
                    addHeaderViews(getContext(), promotion);
                    break;
                }

            }
        }
    }

    /**
     * Requests ten node images from ResourceCache with a null target view, so none of them is
     * displayed by this call.
     */
    private void preloadIcons() {
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_1, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_2, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_3, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_4, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_5, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_6, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_8, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_7, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_9, (ImageView) null);
        ResourceCache.getInstance().loadImage(DrawableIds.NODE_IMAGE_10, (ImageView) null);
    }
}
