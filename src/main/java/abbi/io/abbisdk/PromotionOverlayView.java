/*
 * Full-screen overlay version of a tour step. It builds the mask and promotion components,
 * animates in, and keeps the bubble inside the visible screen. It flips the bubble between top and
 * bottom when it covers the target and there is room on the other side. On every pre-draw it
 * tracks how far the anchor has moved, to move the spotlight or end the step once the target
 * disappears. Taps inside the target end, pass through or focus the input, and taps outside can
 * cancel, using the flags kept by PromotionBaseView.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import androidx.core.view.ViewCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@SuppressLint("ViewConstructor")
public class PromotionOverlayView extends PromotionBaseView implements
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Limits the layout-triggered animateIn in onGlobalLayout to a single run.
     */
    private boolean initialLayoutPending = true;

    public PromotionOverlayView(Context context, RelativeLayout.LayoutParams params,
                                WMPromotionObject promotion, final CtaEvent.CtaListener listener) {
        super(context, params, promotion, listener);
        Tour tour = (Tour) promotion;
        addPromotionViews(context);
        // Recomputed here: the step's animation, else the tour's, replacing whatever the base
        // constructor chose.
        animationConfig = promotionData.getAnimation() != null ? promotionData.getAnimation() : tour.getAnimation();
        // First animation runs right after construction; onGlobalLayout may run animateIn once
        // more after positioning.
        animateIn(animationConfig);
        try {
            if (anchorView != null) {
                if (AppInspector.getInstance().getConfig().isAccessibilityEnabled())
                {
                    // With accessibility enabled, an accessibility click on the target ends the
                    // step. This replaces any delegate the target already had.
                    anchorView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                            super.onPopulateAccessibilityEvent(host, event);
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                dismissStep();
                            }
                        }
                    });
                }
            }

            // Raises this overlay above sibling views that have no elevation.
            ViewCompat.setTranslationZ(this, 1);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Each component reads its style from the canvas at its canvasId. Mask components set the
     * overlay background and spotlight. Promotion components add the bubble only on phones, with
     * any shadow added first so it lies underneath. One exception ends the whole loop.
     */
    private void addPromotionViews(Context context) {
        try {
            for (Component component : promotionData.getComponents()) {
                int canvasId = component.getCanvasId();
                ViewStyle layoutStyle = ComponentStyleFactory.createStyle(promotionData.getCanvas()
                        .get(canvasId).getStyle());
                switch (component.getType()) {
                    case COMPONENT_TYPE_MASK:
                        applyStyle(layoutStyle);
                        break;
                    case COMPONENT_TYPE_PROMOTION:
                        if (!tabletMode) {
                            contentView = createContainer(context, false);
                            containerRef = new WeakReference<>(contentView);
                            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                            try {
                                if (style.getBackgroundShadow() != null) {
                                    this.shadowLayout = new FrameLayout(context);
                                    ViewFactory.applyShadow(this.shadowLayout, layoutParams, style);
                                    addView(shadowLayout);
                                }
                            } catch (Exception e) {
                                AbbiLog.error("failed to add shadow " + e.getMessage());
                            }
                            addView(contentView);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    @Override
    public void onFrameChanged(ElementInfo elementInfo) {
        super.onFrameChanged(elementInfo);
        try {
            // The spotlight follows the new frame, and the frame is stored so WebView hit tests
            // and pre-draw offsets use the latest position.
            clipHelper.updateRect(elementInfo.getFrame());
            ((Tour) promotion).getCurrentElementDescription().setElementInfo(elementInfo);
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    @Override
    public void onStateChanged(boolean elementChange) {
        super.onStateChanged(elementChange);
    }

    /**
     * Inside the target, a highlight step always ends and returns true. Otherwise, when the step
     * is enabled or is not an input step, it ends only if the step is disabled or its element is
     * not ready, and an enabled ready step lets the tap through. A disabled input step gets focus
     * instead. Outside, any-tap steps report cancel, and the tap is consumed whenever the style is
     * enabled.
     */
    @Override
    protected boolean handleTouchEvent(View view, MotionEvent event) {
        boolean dismissed = false;
        final Tour tour = (Tour) promotion;
        if (isTouchInside(event)) {
            if (promotionData.isHighlight()) {
                dismissStep();
                dismissed = true;
            } else if (tour.isCurrentStepEnabled() || !isEditTextMode) {
                if (!tour.isCurrentStepEnabled() || !tour.getCurrentElementDescription().isReady()) {
                    dismissStep();
                }
            } else {
                focusInput(view);
            }
        } else {
            if (tour.getCurrentStep().getElement().isDismissOnAnyTap()) {
                removeFromParent();
                dismissed = style.isEnabled();
            } else {
                dismissed = style.isEnabled();
            }
        }
        return dismissed;
    }

    @Override
    public void onSwipe(MotionEvent event) {
        // A swipe is treated as a tap with no source view.
        handleTouchEvent(null, event);
    }


    /**
     * Same rule as onEditorAction, for enter events reported for the tracked element.
     */
    @Override
    public void onEditorAction2(ElementInfo elementInfo) {
        super.onEditorAction2(elementInfo);
        if(eventData.isInput() && promotionData.getElement().isKeyboardEnterClicked()) {
            keyboardDismissed = true;
            dismissStep();
        }
        else
            dismissPending = true;
    }


    /**
     * Runs on each container layout until the listener is removed. Nothing happens once the
     * container has been collected.
     */
    @Override
    public void onGlobalLayout() {
        try {
            // reposition the container, keeping it in safe area (visible screen)
            if (containerRef.get() == null)
                return;

            Activity activity = AppInspector.getInstance().getCurrentActivity();
            boolean removeLayoutListener = true;
            // minY starts at the status bar height; when the content view's top is at least that,
            // minY becomes the difference. Example: a status bar of 63 with content top 63 gives
            // 0, and content top 200 gives 137. A content top below 63 keeps 63.
            int minY = 0;
            if (activity != null) {
                minY = ViewUtils.getStatusBarHeight(activity);
                int topCompensation = activity.getWindow().findViewById(android.R.id.content).getTop();
                if(topCompensation >= minY) {
                    minY = topCompensation - minY;
                }
            }

            // Ready elements, or EditText anchors, keep the listener so the bubble is repositioned
            // on later layouts such as keyboard changes.
            if (((Tour) promotion).getCurrentElementDescription().isReady() ||
                (anchorView != null && anchorView instanceof EditText))
            {
                if (!TextUtils.isEmpty(style.getUrl()) && style.getUrl().equals("bottom"))
                {
                    Rect rootRect = new Rect();
                    containerRef.get().getRootView().getWindowVisibleDisplayFrame(rootRect);
                    // Pins the bubble to the bottom of the visible frame. Example: a frame top of
                    // 63, bottom 1200, height 300 and minY 0 give y = 837.
                    containerRef.get().setY(rootRect.bottom - rootRect.top - containerRef.get().getHeight() + minY);
                }
                removeLayoutListener = false;
            }

            Rect bubbleFrame = new Rect();


            containerRef.get().getGlobalVisibleRect(bubbleFrame);
            // A bubble pushed above the screen is moved down to minY.
            if (bubbleFrame.top < 0) {
                containerRef.get().setY(minY);
            }
            Rect rect = new Rect();
            if (anchorView != null) {
                if (anchorView instanceof WebView) {
                    RectF rectF = ((Tour) promotion).getCurrentElementDescription().getElementInfo().getFrame();
                    rect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                } else {
                    anchorView.getGlobalVisibleRect(rect);
                }
            }
            Point screenSize = ViewUtils.getScreenSize();
            // Flipping is allowed only when there is room above the target (bubble height plus
            // minY fits above rect.top) or below it (rect.bottom plus bubble height fits in the
            // screen height).
            boolean shouldToggleDirection = bubbleFrame.height() + minY <= rect.top || rect.bottom + bubbleFrame.height() <= screenSize.y;

            // The rect is clamped to the screen only for the overlap test that follows; the
            // container itself does not move here.
            if (bubbleFrame.left < 0) {
                bubbleFrame.right -= bubbleFrame.left;
                bubbleFrame.left = 0;
            }
            if (bubbleFrame.top < 0) {
                bubbleFrame.bottom -= bubbleFrame.top;
                bubbleFrame.top = 0;
            }
            if (bubbleFrame.right > screenSize.x) {
                bubbleFrame.left -= bubbleFrame.right - screenSize.x;
                bubbleFrame.right = screenSize.x;
            }
            if (bubbleFrame.bottom > screenSize.y) {
                bubbleFrame.top -= bubbleFrame.bottom - screenSize.y;
                bubbleFrame.bottom = screenSize.y;
            }
            // Flips only when there is room, the clamped bubble overlaps the target, and
            // imageScale is empty or its y dimension parses to 0. Because intersect also shrinks
            // bubbleFrame to the overlap, the order of these checks matters.
            if (shouldToggleDirection && bubbleFrame.intersect(rect) && // if the bubble overlaps the target rect
                    (TextUtils.isEmpty(style.getImageScale()) || ActivityHelper.parseDimension("y", style.getImageScale(), 100) == 0)
                ) {
                // An empty url or "top" becomes "bottom", and anything else becomes "top". The
                // same value is written to url, textColorHex and fontStyle.
                String newValue = "top";
                if (TextUtils.isEmpty(style.getUrl()) || style.getUrl().equals("top")) {
                    newValue = "bottom";
                }
                style.setUrl(newValue);
                style.setTextColorHex(newValue);
                style.setFontStyle(newValue);
                removeLayoutListener = false;
                // A fresh container is built only to borrow layout params for the new side; the
                // listener stays so the next layout re-checks the position.
                AccessibilityFocusLayout container = createContainer(getContext(), false);
                containerRef.get().setLayoutParams(container.getLayoutParams());
            }
            else if(removeLayoutListener || (animationConfig != null && !AnimationHelper.isSlideAnimation(animationConfig))){
                if(initialLayoutPending) {
                    initialLayoutPending = false;
                    animateIn(animationConfig);
                }
            }

            if (removeLayoutListener)
                containerRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Acts only when the anchor's window location has changed since the last pre-draw, so
     * unchanged frames cost one location lookup.
     */
    @Override
    public boolean onPreDraw() {
        try {
            if (anchorView != null) {
                int[] location = ViewLocationUtils.getLocationInWindow(anchorView);
                if (!Arrays.equals(lastAnchorLocation, location)) {// only check (and update clip bounds) if the position of the target view was changed
                    if (anchorView instanceof WebView) {
                        RectF rectF = ((Tour) promotion).getCurrentElementDescription().getElementInfo().getFrame();
                        // Example: a last y of 400 and a current y of 350 give dy = -50, so the
                        // stored frame moves up 50 pixels.
                        int dy = location[1] - lastAnchorLocation[1]; // vertical displacement of the target
                        rectF.offset(0, dy);
                        if (clipHelper != null)
                            clipHelper.updateRect(rectF);
                    } else {
                        boolean visibilityChanged = true;
                        if (clipHelper != null) {
                            // With a spotlight, the target counts as visible when refresh()
                            // returns true or the step is a swipe step; without one, an on-screen
                            // check decides.
                            if (clipHelper.refresh() || promotionData.getElement().isSwipeAction()) {
                                visibilityChanged = false;
                            }
                        } else {
                            if (ViewLocationUtils.isViewOnScreen(AppInspector.getInstance().getCurrentActivity(), anchorView)) {
                                visibilityChanged = false;
                            }
                        }
                        //if view is not visible, dismiss overlay view
                        if (visibilityChanged) {
                            delayedImpression(anchorView);
                        }
                    }
                    // Stores a copy of the new location, so the next pre-draw compares against
                    // this position.
                    lastAnchorLocation = Arrays.copyOf(location, location.length);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return super.onPreDraw();
    }
}
