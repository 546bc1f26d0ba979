/*
 * A vertical RecyclerView that uses a linear layout and turns on scrollbars for an instance built
 * in code. It can draw a thin horizontal divider between items in a given colour. Item offsets
 * reserve a gap above every item except the first, and onDraw paints the divider into that gap
 * below each visible child.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;

public class DividedRecyclerView extends RecyclerView {

    public DividedRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));

        try {
            // View's non-public initializeScrollbars is called by reflection with an empty
            // attribute set, so the scrollbar machinery exists before vertical scrollbars are
            // enabled; any failure is only logged.
            TypedArray array = context.getTheme().obtainStyledAttributes(new int[0]);
            Method initializeScrollbars = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            initializeScrollbars.invoke(this, array);
            setVerticalScrollBarEnabled(true);
            array.recycle();
        } catch (Throwable t) {
            AbbiLog.error(t.getMessage());
        }
    }

    public void setDivider(DividerConfig dividerConfig) {
        try {
            if (dividerConfig != null && dividerConfig.isVisible()) {
                // Nothing is added when the config is null or not visible.
                ShapeDrawable divider = new ShapeDrawable(new RectShape());
                divider.setIntrinsicHeight(2);
                // Color.parseColor throws on a colour string it can't parse; the catch logs it and
                // no decoration is added.
                divider.getPaint().setColor(Color.parseColor(dividerConfig.getColor()));
                // Each call adds another decoration, so calling this twice draws two dividers.
                addItemDecoration(new DividerItemDecoration(divider));
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        DividerItemDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int pos = parent.getChildAdapterPosition(view);
            // The first adapter item gets no gap; every other item is pushed down by the 2 px
            // divider height.
            if (pos != 0) {
                outRect.top = divider.getIntrinsicHeight();
            }
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Stopping one short of childCount leaves no divider under the last visible child;
            // each divider sits from the child's bottom margin edge down 2 px, inside the gap the
            // next item reserved.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
