/*
 * Shows a tour step as a tooltip pointing at an anchor view or element frame. The constructor
 * polls the anchor's screen position on a Timer thread every 100 ms. Once it stops moving, it
 * posts to the main thread to build the components and animate in, then stops polling.
 * refreshComponents sends tooltip components to showStep, which picks a widget. buildTooltip then
 * resolves its style, preferring widget values over canvas values. showTooltip works out the
 * target rectangle and builds a PositionedView, shown on the UI thread. Later element callbacks
 * move or hide that view, or dismiss the step on clicks, touches and editor actions. onPreDraw
 * keeps WebView targets aligned while they scroll.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PositionedViewFactory.ArrowSide;
import abbi.io.abbisdk.PositionedViewFactory.PositionedView;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import androidx.core.view.ViewCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TooltipView2 extends PromotionBaseView implements PositionedViewFactory.Listener, PositionedViewFactory.Callback {
    /**
     * Null until showTooltip builds it; setTargetRect and setVisibility do nothing before then.
     */
    private PositionedView tooltipBuilder;
    private Timer positionTimer;
    /**
     * Arrow side passed to the builder. It stays TOP unless the style's font-style value names
     * another side.
     */
    private ArrowSide arrowSide = ArrowSide.TOP;
    /**
     * Count of consecutive polls that found the anchor unmoved. It is touched only by the timer
     * task.
     */
    private int stableFrameCount = 0;

    /**
     * Number of consecutive unchanged anchor locations after which the anchor is considered stable.
     */
    private static final int STABLE_ANCHOR_THRESHOLD = 3;

    public TooltipView2(final Context context, RelativeLayout.LayoutParams layoutParams,
                        final WMPromotionObject promotion, CtaEvent.CtaListener listener) {
        super(context, layoutParams, promotion, listener);
        setBackgroundColor(Color.TRANSPARENT);
        final Tour tour = ((Tour) this.promotion);

        // With accessibility enabled, a click event reported on the anchor view dismisses the
        // step.
        if (AppInspector.getInstance().getConfig().isAccessibilityEnabled()) {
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

        positionTimer = new Timer();
        // First run after 100 ms, then every 100 ms on the Timer's own thread. More than 3
        // unchanged reads are needed: if the first read already matches, the tooltip is triggered
        // at about 400 ms, otherwise at about 500 ms.
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int[] newLocation = new int[]{0, 0};
                    anchorView.getLocationOnScreen(newLocation);

                    if (newLocation[0] == lastAnchorLocation[0] && newLocation[1] == lastAnchorLocation[1]) {
                        stableFrameCount++;
                    } else {
                        stableFrameCount = 0;
                    }

                    // lastAnchorLocation is also read and replaced by onPreDraw, so both paths
                    // compare against the latest known position.
                    lastAnchorLocation[0] = newLocation[0];
                    lastAnchorLocation[1] = newLocation[1];

                    if (stableFrameCount > STABLE_ANCHOR_THRESHOLD) {
                        // position is stable
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                refreshComponents();
                                animationConfig = promotionData.getAnimation() != null ? promotionData.getAnimation() : tour.getAnimation();
                                animateIn(animationConfig);
                            }
                        });
                        // Stops polling so the show is posted only once. Timer allows cancel from
                        // inside its own task, and the current run is the last.
                        cancelPositionTimer();
                    }
                } catch (Exception e) {
                    // Errors are only logged, and polling continues on the next tick.
                    AbbiLog.error(e.toString());
                }
            }
        }, 100, 100);

        // raise the view above its siblings
        ViewCompat.setTranslationZ(this, 1.0F);
    }

    /**
     * With custom balloons, the first widget of type "text" is used, or none if there is no such
     * widget. Otherwise the first widget is used, and an empty list throws, which
     * refreshComponents catches and logs.
     */
    private void showStep(PromotionStep step, int canvasIndex) {
        if (style != null) {
            style.setTooltipVisible("false");
        }

        AccessibilityFocusLayout accessibilityFocusLayout = null;
        ContentElement walkMeElement = null;

        WidgetGroup widgetGroup = step.getCanvas().get(canvasIndex);

        if (AppInspector.getInstance().getConfig().isCustomBalloonEnabled()) {
            accessibilityFocusLayout = createContainer(getContext(), true);

            for (ContentElement walkMeElementChild : widgetGroup.getWidgets()) {
                if (walkMeElementChild.getType().equals("text")) {
                    walkMeElement = walkMeElementChild;
                    break;
                }
            }
        } else {
            List<ContentElement> items = widgetGroup.getWidgets();
            walkMeElement = items.get(0);
        }

        buildTooltip(widgetGroup.getStyle(), walkMeElement, accessibilityFocusLayout);
    }

    private void setTargetRect(RectF rectF) {
        if (rectF != null && tooltipBuilder != null) {
            // Float edges are truncated toward zero by the int cast. Example: 10.7 becomes 10.
            tooltipBuilder.setTargetRect(new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        }
    }

    private void setVisibility(Boolean visibility) {
        if (tooltipBuilder != null) {
            // Hidden means INVISIBLE, so the tooltip keeps its layout position while out of view.
            tooltipBuilder.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void buildTooltip(JSONObject canvasStyle, ContentElement walkMeElement, AccessibilityFocusLayout accessibilityLayout) {
        boolean hasAccessibilityLayout = accessibilityLayout != null;
        // When an accessibility layout carries the content, no text is passed to the builder.
        String text = hasAccessibilityLayout ? null : walkMeElement.getText();

        try {
            ViewStyle widgetViewStyle = (walkMeElement != null) ? ComponentStyleFactory.createStyle(walkMeElement.getStyle()) : ComponentStyleFactory.createStyle(canvasStyle);
            ViewStyle canvasViewStyle = ComponentStyleFactory.createStyle(canvasStyle);

            int heightPx = widgetViewStyle.getHeightPx();

            // fall back to the canvas height, capped at 60
            if (heightPx == 0 && canvasViewStyle.getHeightPx() != 0) {
                heightPx = canvasViewStyle.getHeightPx();
                heightPx = heightPx > 60 ? 60 : heightPx;
            }

            double size = widgetViewStyle.getFontSize();

            // fall back to the canvas font size
            if (size == 0 && canvasViewStyle.getFontSize() != 0) {
                size = canvasViewStyle.getFontSize();
            }

            Integer color = widgetViewStyle.getTintColor();

            // fall back to the canvas color
            if (color == null && canvasViewStyle.getTintColor() != null) {
                color = canvasViewStyle.getTintColor();
            }

            String hint = widgetViewStyle.getHint();

            // fall back to the canvas hint
            if (hint == null && canvasViewStyle.getHint() != null) {
                hint = canvasViewStyle.getHint();
            }

            String styleFontStyle = style.getFontStyle();
            if (!TextUtils.isEmpty(styleFontStyle)) {
                // The style's font-style string is read as an ArrowSide name after upper-casing.
                // Example: "bottom" gives BOTTOM. An unknown name makes valueOf throw, which the
                // catch below logs, and no tooltip is shown.
                arrowSide = ArrowSide.valueOf(styleFontStyle.toUpperCase());
            }

            ViewStyle.Gradient gradient = widgetViewStyle.getBackgroundGradient();
            if (gradient == null && canvasViewStyle.getBackgroundGradient() != null) {
                gradient = canvasViewStyle.getBackgroundGradient();
            }

            ViewStyle.Shadow shadow = widgetViewStyle.getBackgroundShadow();
            if (shadow == null && canvasViewStyle.getBackgroundShadow() != null) {
                shadow = canvasViewStyle.getBackgroundShadow();
            }

            Typeface weight = ViewFactory.createTypeface(getContext(), widgetViewStyle);
            // fall back to the canvas typeface
            if (weight == null) {
                weight = ViewFactory.createTypeface(getContext(), canvasViewStyle);
            }

            WindowManager windowManager = (WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
            // With no window manager, the screen size is (0, 0), which is the base for relative
            // width and height.
            Point screenSize = (windowManager != null) ? ActivityHelper.getScreenSize(windowManager) : new Point();

            // Width and height come only from the canvas style, resolved against the screen width
            // and height.
            Integer width = ActivityHelper.parseDimension("width", canvasViewStyle.getWidth(), screenSize.x);
            Integer height = ActivityHelper.parseDimension("height", canvasViewStyle.getHeight(), screenSize.y);

            showTooltip(hasAccessibilityLayout, text, heightPx, color, size, hint, accessibilityLayout, weight,
                    style.getColor(), gradient, shadow, width, height);
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    private void showTooltip(boolean hasAccessibilityLayout, String text, int heightPx, Integer color, double size,
                             String hint, AccessibilityFocusLayout accessibilityLayout, Typeface weight, Integer arrowBackground,
                             ViewStyle.Gradient gradient, ViewStyle.Shadow shadow, Integer width, Integer height) {

        // Without a current activity, nothing is built and tooltipBuilder stays as it was.
        if (AppInspector.getInstance().getCurrentActivity() == null) {
            return;
        }

        Tour tour = (Tour) promotion;
        View targetView = this.anchorView != null ? this.anchorView : tour.getTarget().getView();
        // A WebView target is never used as an anchor view; such tooltips are placed by rectangle
        // only.
        View anchorView = (targetView instanceof WebView) ? null : targetView;
        Rect targetRect = null;

        // A valid element description's frame is preferred over the view's own rectangle.
        if ((tour.getCurrentElementDescription() != null) && tour.getCurrentElementDescription().isValid()) {
            // use the frame reported for the element
            RectF fullscreenRect = tour.getCurrentElementDescription().getElementInfo().getFrame();
            targetRect = new Rect();
            fullscreenRect.round(targetRect);
        } else if (anchorView != null) {
            targetRect = new Rect(); ViewUtils.getViewRect(targetView).round(targetRect);
        }

        // make the target rect relative to the content view and position by rect only
        if ((targetRect != null) && ViewUtils.isContentOffsetNeeded()) {
            if (!((tour.getCurrentElementDescription() != null) && tour.getCurrentElementDescription().isValid())) {
                targetView.getGlobalVisibleRect(targetRect);
            }

            Activity activity = AppInspector.getInstance().getCurrentActivity();
            boolean hasActionBar = ActivityHelper.hasActionBar(activity);

            int idRes = ViewUtils.getContentViewId(activity, hasActionBar);
            View contentView = ViewUtils.getContentView().findViewById(idRes);
            // Falls back to searching the window's decor view when the content view does not
            // contain the id.
            ViewGroup contentViewGroup = (contentView == null) ? (ViewGroup) activity.getWindow().getDecorView().findViewById(idRes) : (ViewGroup) contentView;

            final int[] contentLocation = ViewLocationUtils.getLocationInWindow(contentViewGroup);

            targetRect.left -= contentLocation[0];
            targetRect.right -= contentLocation[0];
            targetRect.top -= contentLocation[1];
            targetRect.bottom -= contentLocation[1];
            anchorView = null;
        }

        // Built as interactive and not cancelable, appearing after 400 ms with a 300 ms animation.
        // This view gets both the dismiss callback and the tooltip listener events.
        tooltipBuilder = PositionedViewFactory.create(AppInspector.getInstance().getCurrentActivity(),
                new PositionedViewFactory.Builder(101)
                        .setAccessibilityFocus(hasAccessibilityLayout ? accessibilityLayout : null, true)
                        .setAnchor(anchorView, arrowSide, arrowBackground)
                        .setTargetRect(targetRect)
                        .setOptions(new PositionedViewFactory.Options().setInteractive(true, true), 0L)
                        .setCancelable(false)
                        .setPromotion(tour)
                        .setText(text)
                        .setTypeface(weight)
                        .setHeightPx(heightPx)
                        .setFontSize(size)
                        .setHint(hint)
                        .setTintColor(color)
                        .setDuration(300L)
                        .setAnimated(true)
                        .setLayer(tour.getTarget().getLayer())
                        .setDelay(400L)
                        .setDismissCallback(this)
                        .setListener(this)
                        .setGradient(gradient)
                        .setShadow(shadow)
                        .setWidth(width)
                        .setHeight(height)
                        .build());

        // The step's own animation wins over the tour's default.
        animationConfig = promotionData.getAnimation();
        if (animationConfig == null) {
            animationConfig = tour.getAnimation();
        }

        // The show is run on the UI thread; runOnUiThread runs it at once when the caller is
        // already on that thread.
        AppInspector.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tooltipBuilder.show(TooltipView2.this, animationConfig);
            }
        });
    }

    /**
     * Each component's canvas id is an index into the step's canvas list. Tooltip components build
     * the tooltip and mask components apply their canvas style; other types are ignored. An
     * exception stops the remaining components.
     */
    private void refreshComponents() {
        try {
            for (Component component : promotionData.getComponents()) {
                int canvasIndex = component.getCanvasId();
                WidgetGroup widgetGroup = promotionData.getCanvas().get(canvasIndex);
                JSONObject canvasStyle = widgetGroup.getStyle();
                ViewStyle viewStyle = ComponentStyleFactory.createStyle(canvasStyle);
                switch (component.getType()) {
                    case COMPONENT_TYPE_TOOLTIP:
                        showStep(promotionData, canvasIndex);
                        break;

                    case COMPONENT_TYPE_MASK:
                        applyStyle(viewStyle);
                        break;
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Safe to call repeatedly: the field is nulled after the first cancel.
     */
    private void cancelPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    @Override
    public void onFrameChanged(ElementInfo elementInfo) {
        super.onFrameChanged(elementInfo);
        // Moves the already built tooltip to the element's new frame.
        setTargetRect(elementInfo.getFrame());
    }

    /**
     * Method used to dismiss the promotion according to content interaction.
     *
     * @param child      the content child view
     * @param event      the touch event fired by the user
     * @return to determine whether promotion was fully dismissed and content needs to be cleared
     */
    @Override
    protected boolean handleTouchEvent(View child, MotionEvent event) {
        // Returns true when the touch fully dismisses the promotion. A touch inside on an EditText
        // in edit mode focuses the input and returns true. Any other inside touch dismisses the
        // step and returns false. Outside touches return hasBackground, and on a scroll step they
        // also remove this view.
        boolean isDismissed = hasBackground;
        if (isTouchInside(event)) {
            isDismissed = false;
            if ((anchorView instanceof EditText) && isEditTextMode) {
                AbbiLog.debug("Clicked on spotlight target-view, but target is EditText so stopped.");
                focusInput(child);
                isDismissed = true;
            } else {
                dismissStep();
            }
        } else {
            // outside touch on a scrollable step removes the view
            if (((Tour) promotion).getCurrentStep().isScroll()) {
                removeFromParent();
                isDismissed = hasBackground;
            }
        }
        return isDismissed;
    }

    @Override
    public void onClicked(ElementInfo elementInfo) {
        super.onClicked(elementInfo);
        // Input elements are left to editor-action handling. Other elements stop being tracked and
        // dismiss the step.
        if (!eventData.isInput()) {
            ScreenListenerManager.getInstance().untrackElement(elementInfo.getElemKey(), this);
            dismissStep();
        }
    }

    @Override
    public void onSwipe(MotionEvent event) {
        // Swipes are handled like touches on the anchor view.
        handleTouchEvent(anchorView, event);
    }

    @Override
    public void onFocusOut(ElementInfo elementInfo) {
        super.onFocusOut(elementInfo);
    }

    @Override
    public void attachEditListeners(View textView) {
    }

    @Override
    public void onVisibilityChanged(ElementInfo elementInfo) {
        super.onVisibilityChanged(elementInfo);
        // Visible only for visible state 0; a null element info hides the tooltip.
        setVisibility(elementInfo != null && elementInfo.getVisibleState() == 0);
    }

    @Override
    public void sendImpression() {
        // For this view, sending an impression dismisses the current campaign through
        // CampaignManager.
        CampaignManager.getInstance().dismissCurrent();
    }

    @Override
    public void onEditorAction2(ElementInfo data) {
        super.onEditorAction2(data);
        // Pressing enter on an input element dismisses the step and marks the keyboard as
        // dismissed. Any other editor action only sets dismissPending.
        if (eventData.isInput() && promotionData.getElement().isKeyboardEnterClicked()) {
            keyboardDismissed = true;
            dismissStep();
        } else {
            dismissPending = true;
        }
    }

    @Override
    public void onTooltipShown() {
    }

    @Override
    public void onTooltipHidden() {
    }

    @Override
    public void onTooltipReady() {
        // The impression is sent with a delay once the positioned view reports it is ready, keyed
        // to the anchor view.
        delayedImpression(anchorView);
    }

    @Override
    public boolean onPreDraw() {
        try {
            if ((anchorView != null) && (anchorView instanceof WebView)) {
                int[] newLocation = new int[]{0, 0};
                anchorView.getLocationOnScreen(newLocation);
                if (!Arrays.equals(lastAnchorLocation, newLocation)) {
                    RectF targetRect = eventData.getFrame();
                    targetRect.offset(0, newLocation[1] - lastAnchorLocation[1]);
                    setTargetRect(targetRect);
                    lastAnchorLocation = Arrays.copyOf(newLocation, newLocation.length);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return true;
    }
}
