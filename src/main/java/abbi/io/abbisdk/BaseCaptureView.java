/*
 * Shows a dimmed overlay that spotlights a touched view, with a plus button that widens the
 * spotlight to the view's parent, and hands the confirmed view to subclasses through
 * captureElement. showCaptureOverlay puts a dim layer on the decor view and a spotlight layer on
 * the top view. Both layers share the highlight, contentRoot and plusButton fields with the touch
 * and click handlers it installs. A touch inside the spotlight removes both layers, tags the view
 * and calls captureElement. A plus click removes them and calls showCaptureOverlay again on the
 * parent view. start and stop register and unregister with the event bus, whose resume and pause
 * events become onBubbleShown and onBubbleHidden.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseCaptureView implements EventBus2.EventBusListener, BubbleListener {

    /**
     * Side of the square plus button in pixels, converted from 30dp once per instance; also used
     * for the corner radius and in the placement maths.
     */
    private int buttonSize = ViewUtils.dpToPx(30);
    private ViewGroup contentRoot;
    private RelativeLayout overlayRoot;
    private RelativeLayout dimLayer;
    private ImageButton plusButton;
    /**
     * Spotlight for the view currently offered for capture; replaced on every showCaptureOverlay
     * call and read by positionButton and by the touch and click handlers.
     */
    private SpotlightTarget highlight;
    protected CaptureCallbacks listener;

    /**
     * Tag id set to true on a view once it is captured through the overlay; WebCaptureView reads
     * the same id to send later touches on that view back to the overlay.
     */
    protected final int dialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    public interface CaptureCallbacks {
        void onCaptureStarted();

        void onStepCaptured(ElementDescription stepData, View view);

        void onCaptureComplete(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> screenShots);

        void onCaptureFinished();
    }

    public BaseCaptureView(CaptureCallbacks listener) {
        this.listener = listener;
    }

    /**
     * Centers the button on rect horizontally and puts it below rect with a gap of twice the
     * highlight radius when that fits within cur_view's height, else above rect by the same gap.
     * Example: buttonSize 90, radius 10, rect bottom 500 and height 1000 give 500+90+20=610 <
     * 1000, so y = 520. highlight must already be set.
     */
    private void positionButton(View button, Rect rect, View cur_view) {
        float x = rect.centerX() - buttonSize / 2;
        float y;
        if (rect.bottom + buttonSize + highlight.getRadius() * 2 < cur_view.getHeight()) {
            y = rect.bottom + highlight.getRadius() * 2;
        } else {
            y = rect.top - buttonSize - highlight.getRadius() * 2;
        }
        button.setX(x);
        button.setY(y);
    }

    /**
     * Called with the original touch point once the user confirms the spotlighted view by touching
     * inside it.
     */
    abstract void captureElement(int touchX, int touchY, View v);

    /**
     * consume only affects touches inside the spotlight; a touch outside it leaves both layers in
     * place and the listener returns true.
     */
    protected void showCaptureOverlay(final int touchX, final int touchY, final View cur_view, final boolean consume) {
        final Activity activity = AppInspector.getInstance().getCurrentActivity();
        final View root = ViewUtils.findRootView(cur_view);
        int[] loc = new int[2];
        root.getLocationInWindow(loc);
        Rect rect = new Rect();
        cur_view.getGlobalVisibleRect(rect);
        // Shifts the visible rect by the root view's position in the window; e.g. a root at (0,
        // 72) moves a rect top of 300 to 228, matching the overlay's coordinates.
        rect.left = rect.left - loc[0];
        rect.right = rect.right - loc[0];
        rect.top = rect.top - loc[1];
        rect.bottom = rect.bottom - loc[1];
        highlight = new SpotlightTarget(activity, cur_view, new RectF(rect));
        highlight.setLeft(rect.left);
        highlight.setTop(rect.top);
        final SpotlightDrawable walkMeDrawable = new SpotlightDrawable(highlight);
        overlayRoot = new RelativeLayout(activity);
        overlayRoot.setTag("WALKME_VIEW");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                overlayRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            AbbiLog.error(e.getMessage());
        }
        // Black layer at alpha 200 of 255 on the decor view; it has a different parent than
        // overlayRoot, so every teardown removes it separately.
        dimLayer = new RelativeLayout(activity);
        dimLayer.setTag("WALKME_VIEW");
        dimLayer.setBackgroundColor(Color.argb(200, 0, 0, 0));
        ViewUtils.getDecorView(activity).addView(dimLayer);
        RelativeLayout.LayoutParams dimLayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                dimLayerParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            AbbiLog.error(e.getMessage());
        }
        overlayRoot.setLayoutParams(dimLayerParams);
        ViewUtils.setBackground(overlayRoot, walkMeDrawable);
        overlayRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumeVal = false;
                // Only touches inside the spotlight bounds confirm the capture.
                if (highlight.getBounds().contains(motionEvent.getX(), motionEvent.getY())) {
                    contentRoot.removeView(overlayRoot);
                    if (dimLayer.getParent() != null)
                        ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
                    // The view is marked before captureElement runs, so the mark is already in
                    // place when the subclass handles it.
                    cur_view.setTag(dialogTagKey, true);
                    captureElement(touchX, touchY, cur_view);
                    if (plusButton != null) {
                        ((ViewGroup) plusButton.getParent()).removeView(plusButton);
                        plusButton = null;
                    }
                    TouchAndPageMapper.getInstance().ignoreEvent(motionEvent);
                    consumeVal = true;
                }
                // pass the touch on only when it hit the highlight and consume is set
                return !consume || !consumeVal;
            }
        });
        // Whichever path detaches overlayRoot, this also takes the dim layer off its parent.
        overlayRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (dimLayer.getParent() != null)
                    ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
            }
        });
        contentRoot = (ViewGroup) ViewUtils.getTopView();
        // Added as the last child, with elevation 100, so the overlay draws above the existing
        // content.
        contentRoot.addView(overlayRoot, contentRoot.getChildCount());
        ViewCompat.setElevation(overlayRoot, 100);

        // Built only when no button exists; every teardown path sets plusButton to null, so the
        // next overlay gets a new one.
        if (plusButton == null) {
            plusButton = ActivityHelper.createImageButton(0, ButtonType.PLUS, activity.getApplicationContext());
            plusButton.setId(R.id.abbi_walk_me_capture_plus_button);
            plusButton.setTag("WALKME_VIEW");
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor(ThemeColors.BUTTON_BACKGROUND));
            background.setCornerRadius(buttonSize / 2);
            plusButton.setBackground(background);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                AbbiLog.error(e.getMessage());
            }
            plusButton.setLayoutParams(params);

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Widening needs the spotlighted view to have a parent. Both layers and
                        // the button are removed before the recursive call so overlays do not
                        // stack; any exception here is dropped.
                        if (highlight.getView().getParent() != null) {
                            if (dimLayer.getParent() != null) {
                                ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
                            }
                            ((ViewGroup) plusButton.getParent()).removeView(plusButton);
                            contentRoot.removeView(overlayRoot);
                            plusButton = null;
                            showCaptureOverlay(touchX, touchY, (View) highlight.getView().getParent(), consume);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    plusButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                AbbiLog.error(e.getMessage());
            }
            // Measured against the root view's height, so near the bottom of the screen the button
            // moves above the spotlight.
            positionButton(plusButton, highlight.getRect(), root);
            overlayRoot.addView(plusButton);
        }
    }

    public void setListener(CaptureCallbacks listener) {
        this.listener = listener;
    }

    public void start() {
        EventBus2.getInstance().register(this, "walkme.sdk.ACTIVITY_RESUMED", "walkme.sdk.ACTIVITY_PAUSED");
    }

    public void stop() {
        EventBus2.getInstance().unregister(this);
    }

    /**
     * Can run when no overlay is showing, because each removal first checks for null and for a
     * parent.
     */
    protected void hideCaptureOverlay() {
        if (dimLayer != null && dimLayer.getParent() != null)
            ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);

        if (overlayRoot != null && overlayRoot.getParent() != null)
            contentRoot.removeView(overlayRoot);
        plusButton = null;
    }

    /**
     * Empty by default; subclasses override it to react to a touched element.
     */
    public void onElementTouched(View view, ElementDescription stepData, int x, int y, boolean wasTapStep) {}

    @Override
    public void onBusEvent(String eventName, Bundle data) {
        // Resume maps to onBubbleShown and pause to onBubbleHidden; other event names do nothing.
        switch (eventName) {
            case "walkme.sdk.ACTIVITY_RESUMED":
                onBubbleShown();
                break;
            case "walkme.sdk.ACTIVITY_PAUSED":
                onBubbleHidden();
                break;
        }
    }
}
