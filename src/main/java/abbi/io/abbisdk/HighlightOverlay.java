/*
 * Full-screen clickable layer on which the user picks a view of the current activity. Dragging the
 * marker or tapping the layer gives a point, and the top view under that point in the activity's
 * root is found and handed to ViewHighlighter. The highlighter calls back onHighlight to draw a
 * red shape over the target and onEnd to clear it. Each drawn highlight reports its depth, and
 * whether a deeper pick is possible, to the TargetListener. getResult exposes the highlighter only
 * once its initialize call succeeds.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HighlightOverlay extends RelativeLayout implements ViewHighlighter.HighlightListener, DraggableImageView.PositionListener, View.OnTouchListener {
    private ViewHighlighter selector;
    private DraggableImageView touchView;
    private TargetListener listener;

    private RelativeLayout highlightView;

    public HighlightOverlay(Context context, TargetListener listener) {
        super(context);
        this.setClickable(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setLayoutParams(params);

        this.touchView = new DraggableImageView(context, this);
        this.selector = new ViewHighlighter(this);

        this.addView(this.touchView);

        this.setOnTouchListener(this);

        this.listener = listener;
    }

    /**
     * With no attached highlight this does nothing, which lets onHighlight call it before every
     * redraw.
     */
    @Override
    public void onEnd() {
        if (this.highlightView != null && this.highlightView.getParent() != null) {
            this.removeView(this.highlightView);
            this.highlightView = null;
        }
    }

    @Override
    public void onHighlight(View view, RectF bounds, boolean isFinal) {
        if (view != null || bounds != null) {
            // Remove previous shape
            onEnd();

            // For a six-digit color, inserting 7D after the hash gives an eight-digit ARGB color
            // with alpha 0x7D, about half opacity, for the non-final preview. The final highlight
            // uses the opaque color.
            String selectableHighlight = ThemeColors.errorRedColor.replace("#", "#7D");
            String finalHighlight = ThemeColors.errorRedColor;
            int color = Color.parseColor(isFinal ? finalHighlight : selectableHighlight);

            if (view != null) {
                this.highlightView = ViewUtils.createViewHighlight(view, color, 10);
            } else {
                this.highlightView = ViewUtils.createRectHighlight(bounds, color, 10);
            }

            this.addView(this.highlightView);
            this.listener.onTargetFound(this.selector.getDepth(), this.selector.canGoDeeper());
        }
    }

    @Override
    public void onPositionChanged(final int x, final int y, final boolean finished) {
        final HighlightOverlay self = this;
        // Posting to the main looper runs the lookup after the current touch event finishes and
        // keeps view access on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewGroup rootView = (ViewGroup) ViewUtils.getRootView(AppInspector.getInstance().getCurrentActivity());
                View newView = ViewHitTester.findTopViewAt(rootView, x, y);

                if (newView != null) {
                    if (finished) {
                        // On a finished pick the depth is reported as 0. More levels count as
                        // available when the found view has a parent View.
                        self.listener.onTargetFound(
                                0,
                                newView.getParent() != null && newView.getParent() instanceof View);
                    }
                    self.selector.start(newView, x, y, finished);
                }
            }
        });
    }

    /**
     * Puts the marker back in the middle, drops the current highlight and resets the highlighter.
     */
    public void centerTouchView() {
        this.touchView.setX((this.getWidth() - this.touchView.getWidth()) / 2);
        this.touchView.setY((this.getHeight() - this.touchView.getHeight()) / 2);
        this.onEnd();
        this.selector.reset();
    }

    public void clearSelection() {
        this.selector.stepForward();
    }

    public void resetSelection() {
        this.selector.stepBack();
    }

    public ViewHighlighter getResult() {
        return this.selector != null && this.selector.initialize() ? this.selector : null;
    }

    /**
     * A tap anywhere jumps the marker to the touch point and runs a finished lookup there.
     * Returning false lets the overlay's own touch handling run; because the overlay is clickable,
     * it consumes the gesture and views beneath get nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();

            this.touchView.centerAt(x, y);
            onPositionChanged(x, y, true);
        }

        return false;
    }

    public interface TargetListener {
        void onTargetFound(int depth, boolean hasMore);
    }
}
