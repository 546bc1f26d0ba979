/*
 * Draws a tap ripple: a filled disc and a ring centred on one point, both growing and fading out
 * over 600 ms when animateRipple is called. The view fills its parent. The two animators write the
 * current radius and alpha into fields and paints, which onDraw reads on each invalidate. Until
 * the first animation update both radii are -1 and nothing is drawn.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import android.view.View;
import android.widget.RelativeLayout;

public class RippleView extends View {


    /**
     * Radius range in pixels, converted once from 3 dp and 40 dp when the class loads.
     */
    private static int minRadius = ViewUtils.dpToPx(3);
    private static int maxRadius = ViewUtils.dpToPx(40);
    /**
     * -1 marks a circle not yet animating; after the animation ends the radius stays at maxRadius
     * with alpha 0, so the circle is still drawn but invisible.
     */
    private int fillRadius = -1;
    private int strokeRadius = -1;
    private int centerX;
    private int centerY;
    private Paint fillPaint;
    private Paint strokePaint;

    public RippleView(Context context, int centerX, int centerY) {
        super(context);
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.centerX = centerX;
        this.centerY = centerY;

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#3393D2"));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#3393D2"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);

    }


    public void animateRipple() {
        try {
            // No target object is given, so opacity and radius are only keys for reading values
            // back in the update listener: alpha runs 255 to 0 and radius minRadius to maxRadius.
            ValueAnimator fillAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("opacity", 255, 0),
                    PropertyValuesHolder.ofInt("radius", minRadius, maxRadius));
            // The fill accelerates while the ring decelerates, so the ring reaches large radii
            // earlier and appears to lead the disc.
            fillAnimation.setInterpolator(new FastOutLinearInInterpolator());
            fillAnimation.setDuration(600L);
            fillAnimation.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            fillRadius = (Integer) animator.getAnimatedValue("radius");
                            // Setting alpha after parsing the color overrides only its alpha
                            // channel, leaving the RGB channels unchanged.
                            fillPaint.setAlpha((Integer) animator.getAnimatedValue("opacity"));
                            invalidate();
                        }
                    });


            fillAnimation.start();

            ValueAnimator strokeAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("opacity", 255, 0),
                    PropertyValuesHolder.ofInt("radius", minRadius, maxRadius));
            strokeAnimation.setInterpolator(new LinearOutSlowInInterpolator());
            strokeAnimation.setDuration(600L);
            strokeAnimation.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            strokeRadius = (Integer) animator.getAnimatedValue("radius");
                            strokePaint.setAlpha((Integer) animator.getAnimatedValue("opacity"));
                            invalidate();
                        }
                    });
            strokeAnimation.start();
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Does not invalidate; the new centre shows on the next redraw, such as an animation frame.
     */
    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fillRadius != -1) {
            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }
        if (strokeRadius != -1) {
            canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
        }
    }
}
