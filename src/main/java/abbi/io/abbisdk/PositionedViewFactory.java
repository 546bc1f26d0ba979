/*
 * Builds tooltips from a Builder and lays them out around a target. create wraps the builder in a
 * TooltipLayout, which paints a TooltipDrawable with an optional colour or gradient fill over it.
 * The bubble holds either the given content layout or a TextView made from the text settings. show
 * attaches the bubble invisibly, and after the builder's delay positions it beside the anchor view
 * or target rect, flipping sides when it does not fit. It hides after showDuration, or on a tap
 * when cancelable, notifying the listener and then the dismiss callback.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

// Tooltips: a bubble with an arrow placed on one side of an anchor view or rect.
public class PositionedViewFactory {

    // the side of the anchor the bubble is placed on
    public enum ArrowSide {LEFT, TOP, RIGHT, BOTTOM}

    /**
     * This is the handle callers keep. show attaches and reveals the bubble, setTargetRect moves
     * it to a new rect, and getPosition reports the side actually used after any flip.
     */
    public interface PositionedView {
        void setTargetRect(Rect rect);

        void setVisibility(int visibility);

        void show(ViewGroup parent, Animation2 animation);

        ArrowSide getPosition();
    }

    /**
     * During show, attachEditListeners runs at once when an anchor is set, then onTooltipShown and
     * onTooltipReady run after the delay. onTooltipHidden runs from hide.
     */
    public interface Listener {
        void onTooltipShown();

        void onTooltipHidden();

        void onTooltipReady();

        void attachEditListeners(View anchor);
    }

    // called when the tooltip closes itself (tap on a cancelable tooltip, or its show time is over)
    public interface Callback {
        void sendImpression();
    }

    /**
     * Each call makes a new view, and the builder is kept by reference. Settings read after
     * construction (anchor, options, delay, durations, listener, size caps) still see later
     * changes, while colours, text and content are fixed at this point.
     */
    public static PositionedView create(Context context, Builder builder) {
        return new TooltipLayout(context, builder);
    }

    /**
     * consumeInside makes onTouchEvent report touches on the bubble as handled even when it is not
     * clickable.
     */
    public static class Options {
        boolean consumeInside;
        boolean consumeOutside;

        public Options setInteractive(boolean inside, boolean outside) {
            this.consumeInside = inside;
            this.consumeOutside = outside;
            return this;
        }
    }

    /**
     * Each setter stores its value and returns the same builder, and build returns it unchanged.
     * Defaults are the TOP side, no padding, an empty Options, no delay and no auto-hide.
     */
    public static class Builder {
        final int id;
        AccessibilityFocusLayout contentLayout;
        boolean requestFocus;
        View anchor;
        ArrowSide side = ArrowSide.TOP;
        int anchorPadding;
        Rect targetRect;
        Options options = new Options();
        /**
         * The number of milliseconds after appearing before the bubble hides itself; zero or less
         * keeps it up.
         */
        long showDuration;
        boolean cancelable;
        Tour promotion;
        String text;
        Typeface typeface;
        float cornerRadius;
        double fontSize;
        String textColor;
        Integer tintColor;
        long animationDuration;
        boolean animated;
        /**
         * The bubble's Z translation is this value plus one.
         */
        float layer;
        /**
         * The number of milliseconds between show and the first positioning.
         */
        long delay;
        Callback dismissCallback;
        Listener listener;
        ViewStyle.Gradient gradient;
        ViewStyle.Shadow shadow;
        /**
         * Caps in pixels for the measured size; null or zero means the parent's size.
         */
        Integer maxWidth;
        Integer maxHeight;

        public Builder(int id) {
            this.id = id;
        }

        /**
         * The layout takes the place of the TextView built from the text settings and is moved out
         * of any current parent when the bubble is made.
         */
        public Builder setAccessibilityFocus(AccessibilityFocusLayout layout, boolean requestFocus) {
            this.contentLayout = layout;
            this.requestFocus = requestFocus;
            return this;
        }

        // padding: the spotlight padding (dp) kept between the anchor and the arrow tip
        public Builder setAnchor(View anchor, ArrowSide side, Integer padding) {
            this.anchor = anchor;
            // A null side keeps the current one, which is TOP unless changed.
            if (side != null)
                this.side = side;
            // Padding given in dp becomes pixels; null leaves no gap between the target's edge and
            // the bubble.
            this.anchorPadding = padding != null ? ViewUtils.dpToPx(padding) : 0;
            return this;
        }

        public Builder setTargetRect(Rect rect) {
            this.targetRect = rect;
            return this;
        }

        /**
         * Replaces the whole Options object together with the show time.
         */
        public Builder setOptions(Options options, long showDuration) {
            this.options = options;
            this.showDuration = showDuration;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPromotion(Tour promotion) {
            this.promotion = promotion;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        // the style's corner radius (px)
        public Builder setHeightPx(int radius) {
            this.cornerRadius = radius;
            return this;
        }

        public Builder setFontSize(double fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        // text colour
        public Builder setHint(String color) {
            this.textColor = color;
            return this;
        }

        // bubble colour
        public Builder setTintColor(Integer color) {
            this.tintColor = color;
            return this;
        }

        /**
         * Animation length in ms, applied only when positive; otherwise the animator keeps its own
         * duration.
         */
        public Builder setDuration(long duration) {
            this.animationDuration = duration;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder setLayer(float layer) {
            this.layer = layer;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDismissCallback(Callback callback) {
            this.dismissCallback = callback;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setGradient(ViewStyle.Gradient gradient) {
            this.gradient = gradient;
            return this;
        }

        public Builder setShadow(ViewStyle.Shadow shadow) {
            this.shadow = shadow;
            return this;
        }

        /**
         * Stored as a maximum, not an exact width, so the bubble may measure narrower.
         */
        public Builder setWidth(Integer width) {
            this.maxWidth = width;
            return this;
        }

        public Builder setHeight(Integer height) {
            this.maxHeight = height;
            return this;
        }

        /**
         * Returns the builder itself, ready to pass to create.
         */
        public Builder build() {
            return this;
        }
    }

    /**
     * One tooltip view. side and targetRect are copied from the builder and may then change
     * through flipping and setTargetRect.
     */
    @SuppressLint("ViewConstructor")
    static class TooltipLayout extends FrameLayout implements PositionedView {
        private final Builder builder;
        private final TooltipDrawable drawable;
        private final View content;
        /**
         * Serves as padding on all four sides, as the fill's inset and as the arrow size, so
         * content and fill stay clear of an arrowSize band around the edges.
         */
        private final int arrowSize = ViewUtils.dpToPx(10);
        private Rect targetRect;
        private ArrowSide side;
        /**
         * Both the delayed reveal and the auto-hide go through this handler, so hide's
         * removeCallbacksAndMessages(null) cancels whichever is pending.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        TooltipLayout(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            this.side = builder.side;
            this.targetRect = builder.targetRect;
            setId(builder.id);
            setTag("WALKME_VIEW");
            setTranslationZ(builder.layer + 1);
            drawable = new TooltipDrawable(builder);
            boolean hasGradient = builder.gradient != null && builder.gradient.getColors() != null;
            // TooltipDrawable draws only the shadow: the style's colour or gradient fills the bubble over it
            if (builder.tintColor != null || hasGradient) {
                // With only a gradient the base colour is white, and the shader then paints over
                // it.
                PaintDrawable fill = new PaintDrawable(builder.tintColor != null ? builder.tintColor : Color.WHITE);
                fill.setCornerRadius(builder.cornerRadius);
                if (hasGradient) {
                    final ViewStyle.Gradient gradient = builder.gradient;
                    fill.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                        @Override
                        public Shader resize(int width, int height) {
                            // The helper returns start and end points for the angle and the
                            // current size; the shader is rebuilt whenever the fill is resized.
                            int[] p = ViewUtils.getGradientPoints(gradient.getAngle(), width, height);
                            // Null positions spread the colours evenly, and CLAMP extends the edge
                            // colours beyond the line.
                            return new LinearGradient(p[0], p[1], p[2], p[3], gradient.getColors(), null, Shader.TileMode.CLAMP);
                        }
                    });
                }
                // Layers draw in order, so the fill, inset by arrowSize on every side, sits over
                // the shadow drawable.
                setBackground(new LayerDrawable(new Drawable[]{drawable, new InsetDrawable(fill, arrowSize)}));
            } else {
                setBackground(drawable);
            }
            setPadding(arrowSize, arrowSize, arrowSize, arrowSize);
            if (builder.contentLayout != null) {
                content = builder.contentLayout;
            } else {
                TextView textView = new TextView(context);
                int padding = ViewUtils.dpToPx(8);
                textView.setPadding(padding, padding, padding, padding);
                textView.setGravity(Gravity.CENTER);
                textView.setText(builder.text);
                if (builder.typeface != null)
                    textView.setTypeface(builder.typeface);
                if (builder.fontSize > 0)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) builder.fontSize);
                // A colour of two characters or fewer is ignored. Any other string is trimmed and
                // passed to Color.parseColor, which throws on text it cannot read.
                if (builder.textColor != null && builder.textColor.length() > 2)
                    textView.setTextColor(Color.parseColor(builder.textColor.trim()));
                content = textView;
            }
            // A view that has a parent cannot be added again, so the content is detached first.
            if (content.getParent() != null)
                ((ViewGroup) content.getParent()).removeView(content);
            // The content keeps its own width and height when it has layout params; otherwise it
            // wraps.
            ViewGroup.LayoutParams contentParams = content.getLayoutParams();
            addView(content, new FrameLayout.LayoutParams(contentParams != null ? contentParams.width : LayoutParams.WRAP_CONTENT,
                    contentParams != null ? contentParams.height : LayoutParams.WRAP_CONTENT));
            // Stays invisible until the delayed run in show has positioned it, so it never appears
            // at its initial position.
            setVisibility(INVISIBLE);
            if (builder.cancelable) {
                // A tap on the bubble's own area hides it; taps handled by child views do not
                // reach this listener.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch the bubble does not handle is still consumed when consumeInside is set, so
            // it does not fall through to views below.
            return super.onTouchEvent(event) || builder.options.consumeInside;
        }

        @Override
        public void show(final ViewGroup parent, final Animation2 animation) {
            // The bubble is attached only once; a second show call posts another reveal but adds
            // nothing.
            if (getParent() == null)
                parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Runs at once, before the delay.
            if (builder.listener != null && builder.anchor != null)
                builder.listener.attachEditListeners(builder.anchor);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A bubble removed from its parent during the delay is not revealed.
                    if (getParent() == null)
                        return;
                    updatePosition();
                    setVisibility(VISIBLE);
                    if (builder.listener != null)
                        builder.listener.onTooltipShown();
                    if (builder.animated) {
                        android.animation.ObjectAnimator animator = AnimationHelper.createAnimator(TooltipLayout.this, animation, true);
                        if (animator != null) {
                            if (builder.animationDuration > 0)
                                animator.setDuration(builder.animationDuration);
                            animator.start();
                        }
                    }
                    if (builder.listener != null)
                        builder.listener.onTooltipReady();
                    // The auto-hide timer starts when the bubble appears, so the bubble is removed
                    // delay plus showDuration after show was called.
                    if (builder.showDuration > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        }, builder.showDuration);
                    }
                }
            }, builder.delay);
        }

        /**
         * Pending callbacks are cancelled first, so an auto-hide cannot run hide a second time
         * after a tap.
         */
        private void hide() {
            handler.removeCallbacksAndMessages(null);
            if (getParent() != null)
                ((ViewGroup) getParent()).removeView(this);
            if (builder.listener != null)
                builder.listener.onTooltipHidden();
            // The dismiss callback runs after the listener on every hide, whether by tap or by
            // timer.
            if (builder.dismissCallback != null)
                builder.dismissCallback.sendImpression();
        }

        @Override
        public void setTargetRect(Rect rect) {
            // Before attachment the rect is only stored, and show uses it when positioning. While
            // an anchor is set, the anchor's position takes precedence over this rect.
            this.targetRect = rect;
            if (getParent() != null)
                updatePosition();
        }

        @Override
        public ArrowSide getPosition() {
            return side;
        }

        // the anchor's rect in the parent's coordinates (web elements: the rect given)
        private Rect resolveTarget(View parent) {
            if (builder.anchor == null)
                return targetRect != null ? new Rect(targetRect) : null;
            int[] anchorLoc = new int[2];
            int[] parentLoc = new int[2];
            // Both positions are on-screen coordinates, so subtracting gives parent coordinates:
            // an anchor at (300, 900) in a parent at (0, 75) gives left 300, top 825.
            builder.anchor.getLocationOnScreen(anchorLoc);
            parent.getLocationOnScreen(parentLoc);
            int left = anchorLoc[0] - parentLoc[0];
            int top = anchorLoc[1] - parentLoc[1];
            return new Rect(left, top, left + builder.anchor.getWidth(), top + builder.anchor.getHeight());
        }

        private void updatePosition() {
            View parent = (View) getParent();
            Rect target = resolveTarget(parent);
            int parentW = parent.getWidth();
            int parentH = parent.getHeight();
            // Nothing is moved while the parent has not been measured.
            if (parentW <= 0 || parentH <= 0)
                return;
            int maxW = builder.maxWidth != null && builder.maxWidth > 0 ? Math.min(builder.maxWidth, parentW) : parentW;
            int maxH = builder.maxHeight != null && builder.maxHeight > 0 ? Math.min(builder.maxHeight, parentH) : parentH;
            // AT_MOST lets the bubble wrap its content up to the cap; a 600 px cap in a 1080 px
            // parent keeps it at most 600 px wide.
            measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST));
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // Without a target the bubble is centred in the parent and drawn with no arrow.
            if (target == null) {
                setX((parentW - w) / 2f);
                setY((parentH - h) / 2f);
                drawable.setArrow(null, 0, null);
                return;
            }
            // For example, TOP with target.top 100, gap 20 and h 150 gives -70, so the bubble
            // moves to BOTTOM if target.bottom + 170 fits within parentH. When neither side fits
            // it stays where it is. The new side is kept, so later updates start from it.
            int gap = builder.anchorPadding;
            // flip to the opposite side when the bubble does not fit
            if (side == ArrowSide.TOP && target.top - gap - h < 0 && target.bottom + gap + h <= parentH)
                side = ArrowSide.BOTTOM;
            else if (side == ArrowSide.BOTTOM && target.bottom + gap + h > parentH && target.top - gap - h >= 0)
                side = ArrowSide.TOP;
            else if (side == ArrowSide.LEFT && target.left - gap - w < 0 && target.right + gap + w <= parentW)
                side = ArrowSide.RIGHT;
            else if (side == ArrowSide.RIGHT && target.right + gap + w > parentW && target.left - gap - w >= 0)
                side = ArrowSide.LEFT;
            int x;
            int y;
            // Left and right sides centre the bubble vertically on the target, while top and
            // bottom centre it horizontally; each leaves the gap between the target's edge and the
            // bubble.
            switch (side) {
                case LEFT:
                    x = target.left - gap - w;
                    y = target.centerY() - h / 2;
                    break;
                case RIGHT:
                    x = target.right + gap;
                    y = target.centerY() - h / 2;
                    break;
                case BOTTOM:
                    x = target.centerX() - w / 2;
                    y = target.bottom + gap;
                    break;
                case TOP:
                default:
                    x = target.centerX() - w / 2;
                    y = target.top - gap - h;
            }
            // Clamping keeps the bubble inside the parent. For example, w 400 and target centerX
            // 100 give x -100, clamped to 0, and the arrow tip then sits 100 px from the bubble's
            // left edge. A bubble wider than the parent also ends at 0.
            x = Math.max(0, Math.min(x, parentW - w));
            y = Math.max(0, Math.min(y, parentH - h));
            setX(x);
            setY(y);
            // arrow tip at the anchor's centre, in the bubble's own coordinates
            drawable.setArrow(side, arrowSize, new Point(target.centerX() - x, target.centerY() - y));
        }
    }
}
