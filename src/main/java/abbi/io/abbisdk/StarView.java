/*
 * Draws a ten-vertex star scaled to the view's size, either outlined or filled in one color. The
 * paint and path are built on the first draw from the current size and fill flag. After that,
 * setIsFilled only changes the paint style and requests a redraw.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class StarView extends View {
    private Path path;
    private boolean filled = false;
    private Paint paint;
    private int color;

    public StarView(Context context, int color) {
        super(context);
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built only once, so a later size change does not reshape the star.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(ViewUtils.dpToPx(2));
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

            path = new Path();
            path.reset();

            final float width = getWidth();
            final float height = getHeight();

            // Points run clockwise from the top tip, alternating outer tips and inner corners.
            path.moveTo(width / 2, 0);
            path.lineTo(width * 0.652f, height * 0.314f);
            path.lineTo(width, height * 0.3625f);
            path.lineTo(width * 0.75f, height * 0.639f);
            path.lineTo(width * 0.81f, height);
            path.lineTo(width / 2, height * 0.829f);
            path.lineTo(width * 0.2f, height);
            path.lineTo(width * 0.268f, height * 0.639f);
            path.lineTo(0, height * 0.3625f);
            path.lineTo(width * 0.347f, height * 0.314f);
            path.lineTo(width / 2, 0);
            path.close();
        }

        canvas.drawPath(path, paint);


        super.onDraw(canvas);
    }

    public void setIsFilled(boolean filled) {
        this.filled = filled;
        // Before the first draw there is no paint yet; the flag is read when the paint is created.
        if (paint != null) {
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }
        invalidate();
    }
}
