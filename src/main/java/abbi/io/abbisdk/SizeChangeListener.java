/*
 * Layout-change listener that calls its Refreshable on every layout pass of the watched view,
 * except one where the width and height changes are both nonzero and equal to the expected x and
 * y.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.View;

public class SizeChangeListener implements View.OnLayoutChangeListener {

    private final Point expectedSize;
    private final Refreshable callback;

    SizeChangeListener(Point expectedSize, Refreshable callback) {
        this.expectedSize = expectedSize;
        this.callback = callback;
    }

    void attach(View view) {
        view.addOnLayoutChangeListener(this);
    }

    void detach(View view) {
        view.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // change of width and height compared to the previous layout
        int width = (right - left) - (oldRight - oldLeft);
        int height = (bottom - top) - (oldBottom - oldTop);

        try {
            // With an expected size of (0, 100), a pass that adds 100 to the height but nothing to
            // the width still refreshes, because a zero delta is never treated as a match.
            if (width != 0 && height != 0 && width == expectedSize.x && height == expectedSize.y) {
                return;
            }

            // Exceptions from the callback are logged here instead of being thrown into the view's
            // layout pass.
            callback.refresh();
        } catch (Exception e) {
            AbbiLog.error("error: %s", e.getMessage());
        }
    }
}
