/*
 * Shows a marker image, centered in its RelativeLayout parent, that follows the finger when
 * dragged. It reports its center point to a PositionListener on every down and move event with
 * finished false, and once more on release with finished true.
 */
package abbi.io.abbisdk;

import android.content.Context;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DraggableImageView extends AppCompatImageView implements View.OnTouchListener {
    private int startY;
    private int startX;
    private float downRawY;
    private float downRawX;
    private PositionListener positionListener;

    public DraggableImageView(Context context, PositionListener positionListener) {
        super(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams(params);
        ViewCompat.setElevation(this, 4);

        ResourceCache.getInstance().loadImage(DrawableIds.DRAGGABLE_IMAGE, this);
        setOnTouchListener(this);

        this.positionListener = positionListener;
    }

    /**
     * Moves the view so its center lands on (x, y); with width 40 and x 100 the left edge goes to
     * 80. Before the first layout the size is 0, so the top-left corner lands on the point
     * instead.
     */
    public void centerAt(int x, int y) {
        setX(x - (getWidth() / 2));
        setY(y - (getHeight() / 2));
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                startX = (int) v.getX();
                startY = (int) v.getY();

                this.positionListener.onPositionChanged((int)v.getX() + (v.getWidth() / 2), (int)v.getY() + (v.getHeight() / 2), false);

                break;
            // Offsets use raw screen coordinates because the view moves under the finger. Starting
            // at X 50 with the finger down at raw 200, a move to raw 230 puts X at 80.
            case MotionEvent.ACTION_MOVE:
                v.setX((int) (startX + (e.getRawX() - downRawX)));
                v.setY((int) (startY + (e.getRawY() - downRawY)));

                this.positionListener.onPositionChanged((int)v.getX() + (v.getWidth() / 2), (int)v.getY() + (v.getHeight() / 2), false);

                break;
            case MotionEvent.ACTION_UP:
                this.positionListener.onPositionChanged((int)v.getX() + (v.getWidth() / 2), (int)v.getY() + (v.getHeight() / 2), true);
        }
        // Consuming every event keeps the whole gesture with this view.
        return true;
    }

    public interface PositionListener {
        void onPositionChanged(int x, int y, boolean finished);
    }
}
