/*
 * Base RelativeLayout for the promotion views. It centers itself in its parent using the params it
 * is given, tags itself "WALKME_VIEW", and holds the content and shadow views that subclasses
 * build. animateIn starts entry animators on this view, the content and the shadow. dismiss starts
 * exit animators and detaches this view from its parent when an exit ends, or immediately when no
 * animator is created or an error occurs.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PromotionView2 extends RelativeLayout {

    protected RelativeLayout.LayoutParams layoutParams;
    protected PromotionViewListener listener;
    protected Animation2 animationConfig;
    protected AccessibilityFocusLayout contentView;
    protected FrameLayout shadowLayout;

    public PromotionView2(Context context, RelativeLayout.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        // The caller's params object is changed in place, so it also carries CENTER_IN_PARENT
        // afterwards.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        this.layoutParams = params;
        setTag("WALKME_VIEW");
    }

    private void removeFromParent() {

        try {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(PromotionView2.this);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Every path ends in removeFromParent, which detaches this whole view and not just the
     * animated one: when no animator is created, when the exit animation ends, and when an
     * exception is caught.
     */
    private void animateOut(final View view, Animation2 anim) {

        try {
            final ObjectAnimator animator = AnimationHelper.createAnimator(view, anim, false);

            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeFromParent();
                    }
                });
                animator.start();
            } else {
                removeFromParent();
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
            removeFromParent();
        }
    }

    protected void animateIn(Animation2 anim) {
        // Stored so that dismiss plays the content's exit with the same config.
        animationConfig = anim;

        // This view is animated with a null config, while the content and shadow get anim.
        animateView(this, null);

        if (contentView != null) {
            animateView(contentView, anim);

            // The shadow is animated only when a content view exists.
            if (shadowLayout != null) {
                animateView(shadowLayout, anim);
            }
        }
    }

    protected void animateView(View view, Animation2 anim) {

        try {
            ObjectAnimator animator = AnimationHelper.createAnimator(view, anim, true);

            if (animator != null) {
                animator.start();
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Empty hook; PromotionPresenter calls it on each slide when the promotion resumes.
     */
    public void onResume() {

    }

    public void dismiss() {

        if (contentView != null) {
            // The content's exit uses the stored entry config. Because animateOut removes this
            // view, whichever exit ends first detaches the whole promotion.
            animateOut(contentView, animationConfig);
        }
        animateOut(this, null);
    }

    public void setListener(PromotionViewListener listener) {
        this.listener = listener;
    }
}
