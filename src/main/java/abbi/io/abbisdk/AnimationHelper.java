/*
 * Builds property animators that show or hide a view, chosen by an Animation2's type and
 * direction. createAnimator is the public entry point: it resolves an AUTO direction, then sends
 * the view to a fade builder or to one of two slide pairs, which both use createSlideInAnimator
 * and createSlideOutAnimator. Positioned views get a short fading slide of a fixed distance, and
 * other views slide a whole screen dimension without fading. The returned animator is not started
 * here.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import android.view.View;

public class AnimationHelper {

    /**
     * Direction codes compared with Animation2.getDirection(); AUTO is replaced by one of the
     * other four before any translation is built.
     */
    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_DOWN = 3;
    private static final int DIRECTION_AUTO = 4;

    /**
     * Type codes compared with Animation2.getType(); any other value makes createAnimator return
     * null.
     */
    private static final int TYPE_FADE = 0;
    private static final int TYPE_SLIDE = 1;

    /**
     * Passed straight to the translation properties, so it becomes that many pixels of offset.
     */
    private static final float DEFAULT_SLIDE_DISTANCE_IN_DP = 100f;
    /**
     * Fade-in length for positioned views, used instead of FADE_IN_DURATION_MILLIS.
     */
    private static final long HORIZONTAL_METRIC_MILLIS = 700L;

    private static final long FADE_IN_DURATION_MILLIS = 200L;
    private static final long FADE_OUT_DURATION_MILLIS = 100L;
    private static final long SLIDE_DURATION_MILLIS = 250L;
    private static final long SLIDE_TO_EDGE_DURATION_MILLIS = 300L;
    private static final long SLIDE_OUT_TO_EDGE_DURATION_MILLIS = 250L;


    /**
     * Returns null when the view is null or the type matches neither code, and a null animation is
     * replaced by a default Animation2. Positioned views take the fixed-distance fading slide with
     * an AUTO direction based on position, while other views slide from or to the screen edge with
     * an AUTO direction based on size.
     */
    public static ObjectAnimator createAnimator(View view, Animation2 animation, boolean isIn) {
        ObjectAnimator animator = null;
        if (view != null) {
            final Animation2 finalAnimation = animation == null ? new Animation2() : animation;
            switch (finalAnimation.getType()) {
                case TYPE_FADE:
                    animator = isIn ? createFadeInAnimator(view) : createFadeOutAnimator(view);
                    break;
                case TYPE_SLIDE:
                    if (view instanceof PositionedViewFactory.PositionedView) {
                        animator = isIn ? createSlideIn(view, resolveSlideDirection(view, finalAnimation.getDirection())) : createSlideOut(view, resolveSlideDirection(view, finalAnimation.getDirection()));
                    } else {
                        animator = isIn ? createSlideInFromEdge(view, resolveAutoDirection(view, finalAnimation.getDirection())) : createSlideOutToEdge(view, resolveAutoDirection(view, finalAnimation.getDirection()));
                    }
                    break;
            }
        }
        return animator;
    }

    /**
     * True only for vertical slides, and AUTO counts as false even if it would resolve vertically.
     * The animation must be non-null because it is read directly.
     */
    public static boolean isSlideAnimation(Animation2 animation) {
        return animation.getType() == TYPE_SLIDE && (animation.getDirection() == DIRECTION_UP || animation.getDirection() == DIRECTION_DOWN);
    }

    /**
     * Only called for PositionedView instances, which the cast requires; explicit directions pass
     * through unchanged.
     */
    private static int resolveSlideDirection(View anchor, int direction) {
        int d = direction;
        if (direction == DIRECTION_AUTO) {
            // The view slides in from the side opposite to its position
            switch (((PositionedViewFactory.PositionedView) anchor).getPosition()) {
                case LEFT:
                    d = DIRECTION_RIGHT;
                    break;
                case TOP:
                    d = DIRECTION_DOWN;
                    break;
                case BOTTOM:
                    d = DIRECTION_UP;
                    break;
                case RIGHT:
                    d = DIRECTION_LEFT;
                    break;
                // Any position other than the four named ones falls back to LEFT.
                default:
                    d = DIRECTION_LEFT;
            }
        }
        return d;
    }

    /**
     * Picks the axis with more free screen space around the view. Example: on a 1080x1920 screen,
     * a 1080x300 view leaves 0 horizontal against 1620 vertical, so the slide is vertical, and
     * with y at 1500, past the 960 midpoint, it resolves to DOWN.
     */
    private static int resolveAutoDirection(View anchor, int direction) {
        int d = direction;
        if (direction == DIRECTION_AUTO) {
            final Point screenSize = ViewUtils.getScreenSize();
            // A zero width or height gives no size to compare, so LEFT is used.
            if (anchor.getWidth() > 0 && anchor.getHeight() > 0) {
                if (screenSize.x - anchor.getWidth() >= screenSize.y - anchor.getHeight()) {
                    d = DIRECTION_LEFT;
                } else {
                    d = anchor.getY() > screenSize.y / 2 ? DIRECTION_DOWN : DIRECTION_UP;
                }
            } else {
                d = DIRECTION_LEFT;
            }
        }
        return d;
    }

    private static boolean isHorizontalSlide(int direction) {
        return direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT;
    }

    private static ObjectAnimator createFadeInAnimator(View view) {
        PropertyValuesHolder fadeInHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, fadeInHolder);
        objectAnimator.setDuration(view instanceof PositionedViewFactory.PositionedView ? HORIZONTAL_METRIC_MILLIS : FADE_IN_DURATION_MILLIS);
        // A decelerating curve for entering motion; the exit builders use the accelerating
        // FastOutLinearIn curve.
        objectAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        return objectAnimator;
    }

    private static ObjectAnimator createFadeOutAnimator(View view) {
        PropertyValuesHolder fadeOutHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f);
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, fadeOutHolder);
        objectAnimator.setDuration(FADE_OUT_DURATION_MILLIS);
        objectAnimator.setInterpolator(new FastOutLinearInInterpolator());
        return objectAnimator;
    }

    /**
     * Animates from an offset back to a translation of 0. The direction names the side the view
     * starts on: LEFT starts at -distance on X and DOWN at +distance on Y. With fade set, alpha
     * rises from 0 to 1 over the same duration.
     */
    private static ObjectAnimator createSlideInAnimator(View view, int direction, long duration, float distance, boolean fade) {

        // In slide in animations, views come from the right
        PropertyValuesHolder slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, 0f);

        // Slide values based on direction
        switch (direction) {
            case DIRECTION_LEFT:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -distance, 0f);
                break;
            case DIRECTION_UP:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -distance, 0f);
                break;
            case DIRECTION_RIGHT:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, 0f);
                break;
            case DIRECTION_DOWN:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, distance, 0f);
                break;
        }

        ObjectAnimator animator;
        if (fade) {
            PropertyValuesHolder fadeHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideHolder, fadeHolder);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideHolder);
        }
        animator.setDuration(duration);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        return animator;
    }

    /**
     * Mirrors the slide-in builder by moving from translation 0 to the offset on the named side,
     * so UP ends at -distance on Y. With fade set, alpha falls from 1 to 0.
     */
    private static ObjectAnimator createSlideOutAnimator(View view, int direction, long duration, float distance, boolean fade) {

        // In slide out animations, views go to the right
        PropertyValuesHolder slideOutHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, distance);

        // Slide values based on direction
        switch (direction) {
            case DIRECTION_LEFT:
                slideOutHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance);
                break;
            case DIRECTION_UP:
                slideOutHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance);
                break;
            case DIRECTION_RIGHT:
                slideOutHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, distance);
                break;
            case DIRECTION_DOWN:
                slideOutHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, distance);
                break;
        }

        ObjectAnimator animator;
        if (fade) {
            PropertyValuesHolder fadeHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideOutHolder, fadeHolder);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideOutHolder);
        }
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutLinearInInterpolator());
        return animator;
    }

    private static ObjectAnimator createSlideIn(View view, int direction) {
        return createSlideInAnimator(view, direction, SLIDE_DURATION_MILLIS, DEFAULT_SLIDE_DISTANCE_IN_DP, true);
    }

    private static ObjectAnimator createSlideOut(View view, int direction) {
        // Uses the 200 ms fade-in constant as its duration, shorter than the 250 ms of the
        // matching slide in.
        return createSlideOutAnimator(view, direction, FADE_IN_DURATION_MILLIS, DEFAULT_SLIDE_DISTANCE_IN_DP, true);
    }

    private static ObjectAnimator createSlideInFromEdge(View view, int direction) {
        Point point = ViewUtils.getScreenSize();
        // The distance is the full screen width for horizontal directions and the full height
        // otherwise, for example 1920 for UP on a 1080x1920 screen, and no fade is added.
        return createSlideInAnimator(view, direction, SLIDE_TO_EDGE_DURATION_MILLIS, isHorizontalSlide(direction) ? point.x : point.y, false);
    }

    private static ObjectAnimator createSlideOutToEdge(View view, int direction) {
        Point point = ViewUtils.getScreenSize();
        // Same distance rule as the slide in, over 250 ms instead of 300 ms.
        return createSlideOutAnimator(view, direction, SLIDE_OUT_TO_EDGE_DURATION_MILLIS, isHorizontalSlide(direction) ? point.x : point.y, false);
    }


}
