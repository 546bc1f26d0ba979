/*
 * Positions items by index in a grid whose cell size comes from item 0: position % columnCount
 * picks the column and position / columnCount the row. scrollX and scrollY hold the scroll offset,
 * and each layout pass subtracts them, so a re-layout keeps the view where the user left it. The
 * scroll methods clamp each request to the content size, change the offset and shift the children
 * that are already attached.
 */
package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/*
 * Lays the step graph out as a fixed grid of equal cells, row by row, scrollable both ways.
 * The graph is small, so every cell stays attached.
 */
public class WMFixedGridLayoutManager extends RecyclerView.LayoutManager {

    private int columnCount = 1;
    private int cellWidth;
    private int cellHeight;
    private int scrollX;
    private int scrollY;

    public void setColumnCount(int count) {
        // Counts below 1 become 1, which keeps the modulo and division in layout and scrolling
        // away from zero.
        columnCount = Math.max(1, count);
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every pass scraps the current views and adds back every item, so onLayoutChildren always
        // rebuilds the whole grid.
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            scrollX = 0;
            scrollY = 0;
            return;
        }

        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            // Only item 0 is measured for the cell size, so larger items are squeezed into its
            // cell.
            if (i == 0) {
                cellWidth = getDecoratedMeasuredWidth(child);
                cellHeight = getDecoratedMeasuredHeight(child);
            }
        }

        // The offsets are clamped again because the item count or view size may have shrunk since
        // the last scroll.
        scrollX = Math.max(0, Math.min(scrollX, maxScrollX()));
        scrollY = Math.max(0, Math.min(scrollY, maxScrollY()));

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getPosition(child);
            int left = getPaddingLeft() + (position % columnCount) * cellWidth - scrollX;
            int top = getPaddingTop() + (position / columnCount) * cellHeight - scrollY;
            layoutDecoratedWithMargins(child, left, top, left + cellWidth, top + cellHeight);
        }
    }

    private int rowCount() {
        // Rounds up: 7 items in 3 columns gives (7 + 2) / 3 = 3 rows.
        return (getItemCount() + columnCount - 1) / columnCount;
    }

    private int maxScrollX() {
        return Math.max(0, getPaddingLeft() + columnCount * cellWidth + getPaddingRight() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, getPaddingTop() + rowCount() * cellHeight + getPaddingBottom() - getHeight());
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The delta is clamped to what remains. With scrollY 10 and a maximum of 50, dy 100 gives
        // 40 and dy -30 gives -10. RecyclerView reads the returned value as the distance consumed.
        int delta = Math.max(-scrollY, Math.min(dy, maxScrollY() - scrollY));
        scrollY += delta;
        offsetChildrenVertical(-delta);
        return delta;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int delta = Math.max(-scrollX, Math.min(dx, maxScrollX() - scrollX));
        scrollX += delta;
        offsetChildrenHorizontal(-delta);
        return delta;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // With 3 columns and 100x80 cells, position 5 targets x 200 and y 80, each capped by the
        // maximum scroll. smoothScrollBy then moves by the difference from the current offset.
        int targetX = Math.min((position % columnCount) * cellWidth, maxScrollX());
        int targetY = Math.min((position / columnCount) * cellHeight, maxScrollY());
        recyclerView.smoothScrollBy(targetX - scrollX, targetY - scrollY);
    }
}
