/*
 * Shows one tour step as an overlay tied to a target view and ends the step when that target goes
 * away, is tapped, swiped, loses focus, or the keyboard closes or submits. The constructor
 * subscribes this view to several sources: the anchor's attach and pre-draw callbacks, the global
 * touch dispatcher, element tracking in ScreenListenerManager, keyboard visibility, and the anchor
 * EditText's editor and focus listeners. dismiss() undoes those subscriptions and restores the
 * EditText's earlier listeners. Outcomes go to the CtaListener through onCtaAction, or to the
 * inherited listener through onClosed. Subclasses supply handleTouchEvent, onPreDraw and
 * onFrameChanged behaviour on top of the shared flags keyboardDismissed, dismissPending and
 * isEditTextMode.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class PromotionBaseView extends PromotionView2 implements
        SwipeDetector.SwipeListener,
        TouchEventDispatcher.TouchListener,
        KeyboardVisibilityListener.KeyboardToggleListener,
        WMJsBridgeInterface.ElementListener,
        View.OnTouchListener,
        ViewTreeObserver.OnPreDrawListener,
        TextView.OnEditorActionListener{

    protected PromotionStep promotionData;
    protected boolean tabletMode;
    /**
     * Filled by subclasses when they build the content container; held weakly, so readers must
     * check get() for null.
     */
    protected WeakReference<AccessibilityFocusLayout> containerRef;

    /**
     * Element tracked through ScreenListenerManager; set only when the anchor exists and the
     * element description is tracked, and cleared in dismiss.
     */
    protected ElementInfo eventData;

    protected ViewStyle style;
    /**
     * Weak handles to the EditText's own listeners, which dismiss() reinstalls; the held fields
     * below keep strong references, so these do not clear while this view is alive.
     */
    private WeakReference<TextView.OnEditorActionListener> previousEditorListener;
    private WeakReference<View.OnFocusChangeListener> previousFocusListener;
    private TextView.OnEditorActionListener heldEditorListener;
    private View.OnFocusChangeListener heldFocusListener;
    protected SwipeDetector gestureHandler = null;
    protected View anchorView;
    private View.OnAttachStateChangeListener attachStateListener;
    protected SpotlightDrawable clipHelper;
    protected WMPromotionObject promotion;
    /**
     * Set when the enter key has already ended the step, so the focus-lost and keyboard-hidden
     * paths do not end it a second time.
     */
    protected boolean keyboardDismissed = false;
    protected boolean isEditTextMode = false;
    /**
     * Anchor position snapshot taken at construction; subclasses compare later positions against
     * it and overwrite it.
     */
    protected int[] lastAnchorLocation;
    protected boolean hasBackground;
    /**
     * Starts true and is cleared once the keyboard is seen visible, so a keyboard-hidden event can
     * end the step only after the keyboard has actually been shown.
     */
    protected boolean dismissPending = true;
    protected CtaEvent.CtaListener actionListener;

    public PromotionBaseView(Context context, RelativeLayout.LayoutParams params,
                             WMPromotionObject promotion, final CtaEvent.CtaListener listener) {
        super(context, params);
        this.actionListener = listener;
        this.promotion = promotion;
        // The constructor assumes every promotion is a Tour; any other type fails this cast before
        // any setup runs.
        Tour tour = (Tour) promotion;
        anchorView = tour.getTarget().getView();
        tabletMode = ViewUtils.isTablet();
        // With no target view, none of the anchor-bound setup runs: lastAnchorLocation and
        // eventData stay null and no attach or pre-draw listener is added.
        if (anchorView != null) {
            lastAnchorLocation = ViewLocationUtils.getLocationOnScreen(anchorView);
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Detaching the target does not end the step at once; delayedImpression
                    // re-checks visibility shortly afterwards.
                    delayedImpression(v);
                }
            };
            anchorView.addOnAttachStateChangeListener(attachStateListener);
            // The base onPreDraw lets drawing continue; subclasses use this hook to follow the
            // anchor as it moves.
            anchorView.getViewTreeObserver().addOnPreDrawListener(this);
            // Failures while reading the element description are swallowed, so construction
            // continues without element tracking.
            try {
                if (tour.getCurrentElementDescription().isTracked()) {
                    this.eventData = tour.getCurrentElementDescription().getElementInfo();
                    ScreenListenerManager.getInstance().trackElement(eventData, this);
                }
            } catch (Exception e) {
            }
        }
        // Unsubscribed in dismiss(); until then every dispatched touch reaches
        // onDispatchedTouchEvent.
        TouchEventDispatcher.getInstance().addListener(this);
        setOnTouchListener(this);
        style = null;
        promotionData = tour.getCurrentStep();
        if(promotionData != null) {
            style = ComponentStyleFactory.createStyle(promotionData.getStyle());
            isEditTextMode = promotionData.getElement().isInputAction();
            // A value that is already set wins; otherwise the step's animation is used, and the
            // tour's animation is the fallback.
            if (animationConfig == null) {
                animationConfig = promotionData.getAnimation();
                if (animationConfig == null) {
                    animationConfig = tour.getAnimation();
                }
            }
        }
        // A non-null per-promotion flag overrides the global config value.
        boolean isRequestAccessibilityFocus = promotion.getIsRequestAccessibilityFocus() != null ? promotion.getIsRequestAccessibilityFocus() : AppInspector.getInstance().getConfig().isRequestAccessibilityFocus();
        try {
            // Focus is taken only when all four conditions hold. For an input step of a WT
            // promotion the condition fails, so focus stays on the field being edited.
            if (AppInspector.getInstance().getConfig().isAccessibilityEnabled()
                    && isRequestAccessibilityFocus  // The client requests focus
                    && UserData.getInstance().getAccessibilityState().equals("enabled") // Device accessibility mode enabled
                    && (!promotion.isCurrentStepWT() || !isEditTextMode)) // Not when editing text
            {
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // The live-region call runs only on SDK levels above 19.
                if (Build.VERSION.SDK_INT > 19)
                    setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        } catch (Exception e) {
            AbbiLog.error("can't requestfocus in accessibility" + e.getMessage());
        }
        // For WT steps, style.url is normalised to a position. A non-empty fontStyle equal to
        // "top" in any case gives "top", and any other non-empty value gives "bottom", so "TOP"
        // becomes "top" and "center" becomes "bottom". An empty fontStyle together with an empty
        // url defaults to "bottom".
        if(promotion.isCurrentStepWT() && style != null)
        {
            if(!TextUtils.isEmpty(style.getFontStyle())) // webTours
            {
                style.setUrl(style.getFontStyle().equalsIgnoreCase("top") ? "top" : "bottom");
            }
            else if(TextUtils.isEmpty(style.getUrl()))
                style.setUrl("bottom");
        }
        // Keyboard events matter for input steps and for tracked input elements. The listener is
        // removed in dismiss(), but the EditText listeners are swapped only in edit mode.
        if(isEditTextMode || (eventData != null && eventData.isInput()))
        {
            //add KeyboardVisibilityListener to listen to keyboard visibility changes
            KeyboardVisibilityListener.addListener(new WeakReference<Activity>(AppInspector.getInstance().getCurrentActivity()), this);
            if(isEditTextMode)
                attachEditListeners(anchorView);
        }
        // The detector takes the element's sensitivity and direction and is fed raw touches by
        // onDispatchedTouchEvent.
        if (promotionData.getElement().isSwipeAction()) {
            gestureHandler =
                    new SwipeDetector(promotionData.getElement().getSwipeSensitivity(),
                            promotionData.getElement().getSwipeDirection(), anchorView, this);
        }
    }
    /**
     * Acts only when the view is an EditText; other views are ignored, and any exception is
     * swallowed.
     */
    private void attachEditListeners(View view) {
        try {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                // Auto focus happens only for Tour promotions whose element asks for it; the
                // keyboard is then requested with SHOW_IMPLICIT.
                boolean autoFocus = promotion instanceof Tour && promotionData.getElement().isInputAutoFocus();
                if (autoFocus) {
                    editText.requestFocus();
                    Context context = editText.getContext();
                    Activity activity = context instanceof Activity ? (Activity) context : AppInspector.getInstance().getCurrentActivity();
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                    InputMethodManager imm = (InputMethodManager) ABBI.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                // The existing listeners are captured before being replaced, so dismiss() can put
                // them back.
                heldEditorListener = ViewUtils.getEditorActionListener(editText);
                heldFocusListener = ViewUtils.getFocusChangeListener(editText);
                previousEditorListener = new WeakReference<>(heldEditorListener);
                previousFocusListener = new WeakReference<>(heldFocusListener);
                editText.setOnEditorActionListener(this);
                // The new focus listener does not forward to the earlier one. It ends the step on
                // focus loss only in edit mode, when the element sets isFocusLost, and when the
                // enter key has not already ended it.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus==false && isEditTextMode && promotionData.getElement().isFocusLost()
                                && !keyboardDismissed)
                            dismissStep();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the step because its target is gone. A skippable step of a WT promotion fires the
     * element's own CTA; anything else closes through the inherited listener. Exceptions are
     * swallowed.
     */
    private void sendImpression() {
        try {
            if (promotion != null && promotion.isCurrentStepWT() && promotionData.getElement().isSkippable()) {
                StepElement promotionData = this.promotionData.getElement();
                actionListener.onCtaAction(promotionData.getCtaId(), promotionData.getCta(), promotion.getPromotionId());
            } else {
                if (listener != null)
                    listener.onClosed();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the promotion container and adds a close button when the style asks for one.
     */
    protected AccessibilityFocusLayout createContainer(Context context, boolean isTablet) {
        // The container receives this view's step data, style and CTA listener; the close button
        // is added only when the style exists and is visible.
        AccessibilityFocusLayout container = new AccessibilityFocusLayout(context, promotionData, style, isTablet, layoutParams, actionListener);
        if (style != null && style.isVisible()) {
            CtaView cancel = ViewFactory.createCloseButton(promotion.getPromotionId(), actionListener);
            container.addView(cancel);
        }
        return container;
    }

    protected void removeFromParent()
    {
        if (actionListener != null) {
            actionListener.onCtaAction(-1L, "abbi://cancel", promotion.getPromotionId());
        }
    }

    @Override
    public void onFrameChanged(ElementInfo elementInfo) {
    }

    protected void applyStyle(final ViewStyle canvasStyle) {
        // Posted to the main looper, so the background and foreground are applied on a later UI
        // pass, not during the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The default overlay color is replaced only when bgImage parses as a color and
                // fontName parses as a float alpha; if either parse fails, the default stays.
                int color = ThemeColors.overlayColor;
                if(canvasStyle != null && canvasStyle.getBgImage() != null) {
                    try {
                        color = ViewUtils.applyAlpha(Color.parseColor(canvasStyle.getBgImage()), Float.parseFloat(canvasStyle.getFontName()));
                    }
                    catch (Exception ignored) {}
                }
                setBackgroundColor(color);

                // The spotlight foreground is installed only for enabled canvas styles.
                // hasBackground is set only here, and is true when the final color is non-zero.
                if(canvasStyle != null && canvasStyle.isEnabled()) {
                    Tour tour = (Tour) promotion;
                    clipHelper = new SpotlightDrawable(tour.getTarget(), canvasStyle);
                    ViewUtils.setForegroundDrawable(PromotionBaseView.this, clipHelper);
                    hasBackground = color != 0;
                }
            }
        });
    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent ev) {
        try {
            // Only swipe steps that have a detector consume dispatched touches.
            if (promotionData.getElement().isSwipeAction() && gestureHandler != null) {
                gestureHandler.handleTouchEvent(ev);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Uses the anchor, or the target's view when the anchor is gone, as an EditText. A
     * non-EditText makes the cast throw, and the exception is silently swallowed. Tablets request
     * the keyboard with SHOW_FORCED, phones with SHOW_IMPLICIT.
     */
    protected void focusInput(View view) {
        try {
            Tour tour = (Tour) promotion;
            EditText editText = (EditText) (anchorView != null ? anchorView : tour.getTarget().getView());
            editText.requestFocus();
            editText.setOnEditorActionListener(this);
            Activity activity = ViewUtils.getActivity(editText);
            if (activity != null) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }
            InputMethodManager imm = (InputMethodManager) ABBI.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ViewUtils.isTabletContext(view.getContext())) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * For skippable elements, checks whether the target still exists. The step ends when the
     * anchor is missing, its window visibility is GONE, this view has no parent, or the finder
     * returns a result with no element. A null result from the finder keeps the step.
     */
    @Override
    public void onStateChanged(boolean elementChange) {
        StepElement element = promotionData.getElement();
        if(element != null && element.isSkippable()) {
            boolean dismiss = false;
            // validate element existence
            if (anchorView != null && anchorView.getWindowVisibility() != View.GONE && getParent() != null) {
                ElementResult result = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), element, false, false);
                if (result != null && result.getElement() == null) {
                    dismiss = true;
                }
            } else {
                dismiss = true;
            }
            if (dismiss) {
                // Marks the step's events as notified before firing the element's CTA.
                promotionData.getPromotionEventsData().setNotified(true);
                actionListener.onCtaAction(element.getCtaId(), element.getCta(), promotion.getPromotionId());
            }
        }
    }
    /**
     * Default: touches are not consumed; subclasses decide what a tap means.
     */
    protected boolean handleTouchEvent(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (anchorView != null) {
            // Every resume with an anchor runs sendImpression, which either fires the skip CTA or
            // closes.
            sendImpression();
        }
    }

    @Override
    public void onClicked(ElementInfo elementInfo) {
    }
    @Override
    public void onSwipe(MotionEvent ev)
    {
    }
    /**
     * Waits 50 ms, then ends the step through sendImpression only if the view is no longer shown.
     * A null view is ignored.
     */
    protected void delayedImpression(final View view)
    {
        if(view != null)
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!view.isShown()) // the target is gone: skip the step or close (not when it is still on screen)
                        sendImpression();
                }
            }, 50);
    }
    /**
     * Sequence: keyboard shown clears dismissPending; keyboard hidden then ends the step and sets
     * dismissPending again, so a second hidden event does nothing. It also requires edit mode, the
     * element's isKeyboardClosed, and no earlier enter-key dismissal.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        // dismiss once the keyboard gets hidden after having been shown
        if(!dismissPending && !visible && !keyboardDismissed && isEditTextMode
                && promotionData.getElement().isKeyboardClosed()){
            dismissStep();
            dismissPending = true;
        }
        if (visible) {
            dismissPending = false;
        }
    }
    /**
     * Teardown mirrors the constructor. Any Throwable is logged, so a failing step does not stop
     * dismissal from returning.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();
        try
        {
            // unsubscribe from touch event dispatcher
            TouchEventDispatcher.getInstance().removeListener(this);
            gestureHandler = null;
            if (eventData != null) {
                ScreenListenerManager.getInstance().untrackElement(eventData.getElemKey(), this);
                eventData = null;
            }
            // Anchor cleanup runs only while the tree observer is available; nulling anchorView
            // afterwards makes later callbacks skip all anchor logic.
            if (anchorView != null && anchorView.getViewTreeObserver() != null) {
                anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
                anchorView.removeOnAttachStateChangeListener(attachStateListener);
                attachStateListener = null;
                KeyboardVisibilityListener.removeListener((KeyboardVisibilityListener.KeyboardToggleListener) this);
                if(isEditTextMode && anchorView instanceof EditText)
                {
                    EditText editText = (EditText) anchorView;
                    // Restores whatever the weak references still hold, or null, which leaves the
                    // EditText with no listener.
                    editText.setOnEditorActionListener(previousEditorListener != null ? previousEditorListener.get() : null);
                    editText.setOnFocusChangeListener(previousFocusListener != null ? previousFocusListener.get() : null);
                }
                anchorView = null;
            }
        } catch (Throwable e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Ends the step when a tracked input element loses focus, the element sets isFocusLost, and
     * the enter key has not already ended it.
     */
    @Override
    public void onFocusOut(ElementInfo elementInfo) {
        if(eventData.isInput() && promotionData.getElement().isFocusLost() && !keyboardDismissed)
            dismissStep();
    }

    /**
     * Tablets test view-relative getX/getY and phones test raw screen coordinates. WebView anchors
     * are tested against the element frame stored on the description, not the view's rect.
     * Example: a visible rect of (0,100)-(200,300) and a raw touch at (50,150) count as inside.
     * Any failure returns false.
     */
    protected boolean isTouchInside(MotionEvent ev) {
        boolean touchInside = false;
        try {
            if (anchorView != null) {
                boolean tabletPsuedoHack = ViewUtils.isTablet();
                int x = tabletPsuedoHack ? (int) ev.getX() : (int) ev.getRawX();
                int y = tabletPsuedoHack ? (int) ev.getY() : (int) ev.getRawY();

                if (anchorView instanceof WebView) {
                    RectF rectF = ((Tour) promotion).getCurrentElementDescription().getElementInfo().getFrame();
                    touchInside = rectF != null && rectF.contains(x, y);
                } else {
                    Rect rect = new Rect();
                    anchorView.getGlobalVisibleRect(rect);
                    touchInside = rect.contains(x, y);
                }
            }
        } catch (Exception e) {
        }
        return touchInside;
    }

    /**
     * Stops tracking when the step is enabled and removes this view's touch listener so no more
     * taps arrive. Exceptions there are swallowed, so the element's CTA still fires whenever a
     * listener exists.
     */
    protected void dismissStep()
    {
        try {
            Tour tour = (Tour) promotion;
            if (tour != null && tour.isCurrentStepEnabled())
                ScreenListenerManager.getInstance().untrackElement(eventData.getElemKey(), this);
            setOnTouchListener(null);
        } catch (Exception e) {
        }
        if (actionListener != null) {
            StepElement promotionData = this.promotionData.getElement();
            actionListener.onCtaAction(promotionData.getCtaId(), promotionData.getCta(), promotion.getPromotionId());
        }
    }
    @Override
    public void onVisibilityChanged(ElementInfo elementInfo) {
        // Only a GONE state counts. Tracking stops, then the step ends the same way sendImpression
        // ends it.
        if (elementInfo != null && elementInfo.getVisibleState() == View.GONE) {
            ScreenListenerManager.getInstance().untrackElement(elementInfo.getElemKey(), this);
            if(promotion != null && promotion.isCurrentStepWT() && promotionData.getElement().isSkippable())
            {
                StepElement promotionData = this.promotionData.getElement();
                actionListener.onCtaAction(promotionData.getCtaId(), promotionData.getCta(), promotion.getPromotionId());
            }
            else
            {
                if(listener != null)
                    listener.onClosed();
            }
        }
    }

    @Override
    public void onEditorAction2(ElementInfo elementInfo) {
    }
    /**
     * Returning false leaves the key event unconsumed, so the EditText's default IME handling
     * still runs after this code and the forwarded call.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        try {
            if(isEditTextMode && promotionData.getElement().isKeyboardEnterClicked())
            {
                // On tablets, done, go, search and next actions also hide the keyboard before the
                // step ends.
                if(ViewUtils.isTabletContext(textView.getContext()) && (i == EditorInfo.IME_ACTION_DONE
                        || i == EditorInfo.IME_ACTION_GO
                        || i == EditorInfo.IME_ACTION_SEARCH
                        || i == EditorInfo.IME_ACTION_NEXT))
                {
                    KeyboardVisibilityListener.hideKeyboard(textView);
                }

                // Set before dismissStep so the focus-lost and keyboard-hidden paths triggered by
                // ending the step do not end it again.
                keyboardDismissed = true;
                dismissStep();
            }
            else
                dismissPending = true;
        } catch (Exception e) {

        }
        // The EditText's original listener still receives every editor action, after this code has
        // handled it.
        if(previousEditorListener != null && previousEditorListener.get() != null) {
            try {
                previousEditorListener.get().onEditorAction(textView, i, keyEvent);
            }
            catch(Exception e)
            {
                AbbiLog.error("failed to call onEditorAction " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    public boolean onPreDraw()
    {
        // Always lets drawing proceed.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        try {
            // Swipe steps consume touches outside the target (true) and pass touches on the target
            // through, so the swipe reaches the underlying view.
            if (promotionData.getElement().isSwipeAction()) {
                return !isTouchInside(event);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        // Outside swipe steps, only ACTION_DOWN reaches handleTouchEvent; every other action goes
        // unconsumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return handleTouchEvent(v, event);
        }
        else {
            return false;
        }
    }
}
