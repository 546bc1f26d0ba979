/*
 * Builds a set of overlay views and attaches them to whichever activity is current: a draggable
 * bubble inside a full-screen RelativeLayout, a tooltip panel, a highlight overlay, a progress
 * tracker and a step edit panel. The constructor posts their creation to the main thread and then
 * calls showViews, which posts their attachment. hideViews detaches them but keeps them in their
 * fields, so they can be shown again. Touches on the bubble and the tracker go through one
 * listener that shares start coordinates and a drag flag: a move beyond 50 px turns the gesture
 * into a drag, and the tap on release is then skipped. The tracker's expanded or collapsed state
 * sets its margins, and a configuration-change bus event clears translations and lays both views
 * out again.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class BubbleOverlay implements EventBus2.EventBusListener, BubbleLayout.LevelListener, HighlightOverlay.TargetListener, StepEditPanel.OnEditStateListener, View.OnTouchListener {

    /**
     * Starts true and flips on each tap inside the tracker's bounds. layoutProgressTracker reads
     * it to choose between a strip under the status bar and a strip under the bubble, and onTouch
     * reads it to decide whether a drag on the tracker moves anything.
     */
    private Boolean trackerExpanded = true;
    private TooltipView panelView;

    private StepEditPanel overlayView;
    private RelativeLayout overlayLayout;
    private HighlightOverlay cardView;

    private BubbleLayout bubbleView;
    private ProgressTracker progressTrackerView;

    private BubbleController bubbleListener = null;
    /**
     * Stored even before the bubble exists, so the constructor's posted runnable can hand it to
     * the button layout once that layout is built.
     */
    private BubbleHost preciseCaptureListener = null;
    private BubbleState viewsListener = null;

    /**
     * Raw screen coordinates of ACTION_DOWN, with the bubble and tracker positions at that moment.
     * ACTION_MOVE adds the finger's raw offset to these start positions, so a view moves exactly
     * as far as the finger.
     */
    private float touchStartRawX, touchStartRawY;
    private int bubbleStartX, bubbleStartY, trackerStartY;
    /**
     * Set during ACTION_MOVE once the gesture passes the drag threshold. It is read and cleared in
     * one step at ACTION_UP.
     */
    private AtomicBoolean touchHandled = new AtomicBoolean(false);

    public BubbleOverlay() {
        // Views are built on the main thread, so the constructor can be called from any thread.
        // The view fields stay null until this runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Application application = ABBI.getApplication();
                BubbleOverlay.this.createBubbleView(application);
                BubbleOverlay.this.createPanelView(application);
                BubbleOverlay.this.createCardView(application);
                BubbleOverlay.this.createProgressTracker(application);
                BubbleOverlay.this.createOverlayView(application);

                // setPreciseCaptureListener2 only forwards to the button layout when bubbleView
                // exists, so a listener set before this point is applied again now.
                if (preciseCaptureListener != null) {
                    BubbleOverlay.this.setPreciseCaptureListener2(preciseCaptureListener);
                }

                BubbleOverlay.this.showViews();
            }
        });

        // Registration happens at once, before the posted view creation. onBusEvent's try/catch
        // logs the failure if an event arrives while the views are still null.
        EventBus2.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    }

    private void createBubbleView(Context context) {
        bubbleView = new BubbleLayout(context, this);

        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The bubble is never attached on its own. Its full-parent container is what gets added to
        // the activity, so the bubble's setX/setY during a drag are measured against that
        // container.
        overlayLayout = new RelativeLayout(context);
        overlayLayout.setLayoutParams(rllParams);
        overlayLayout.addView(bubbleView);
        overlayLayout.setTag("WALKME_VIEW");

        bubbleView.setOnTouchListener(this);

        // Higher translationZ draws above siblings in the same parent: the edit panel (5) is above
        // the bubble container and tooltip panel (3), which are above the tracker (2).
        ViewCompat.setTranslationZ(overlayLayout, 3f);
    }

    private void createPanelView(Context context) {
        RelativeLayout.LayoutParams rllParams = createTrackerParams(context);
        panelView = new TooltipView(context);
        panelView.setTag("WALKME_VIEW");
        panelView.setLayoutParams(rllParams);
        ViewCompat.setTranslationZ(panelView, 3f);

        panelView.setVisibility(View.GONE);
    }

    private void createCardView(Context context) {
        cardView = new HighlightOverlay(context, this);
        cardView.setTag("WALKME_VIEW");
        cardView.setVisibility(View.GONE);
    }

    private void createProgressTracker(Context context) {
        progressTrackerView = new ProgressTracker(context);
        progressTrackerView.setTag("WALKME_VIEW");

        // trackerExpanded is still true here, so the layout uses only the status-bar height and
        // the tracker's own translation, not the bubble, which has not been laid out yet.
        layoutProgressTracker();
        progressTrackerView.setOnTouchListener(this);
        ViewCompat.setTranslationZ(progressTrackerView, 2f);
    }

    /**
     * Places the view centred horizontally at the top of its RelativeLayout parent, with its top
     * margin set to the status-bar height.
     */
    private RelativeLayout.LayoutParams createTrackerParams(Context context) {
        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rllParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rllParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rllParams.topMargin = ViewUtils.getStatusBarHeight(context);
        return rllParams;
    }

    private void createOverlayView(Context context) {
        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView = new StepEditPanel(context, this);
        overlayView.setLayoutParams(rllParams);
        ViewCompat.setTranslationZ(overlayView, 5f);
        overlayView.setVisibility(View.GONE);
    }

    private void layoutProgressTracker() {
        try {
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // In both branches the height is screenHeight − top − bottom. Expanded, that is 20dp +
            // 7dp starting at the status bar. Subtracting translationY from topMargin, and adding
            // it to bottomMargin, cancels any current translation so the drawn strip stays put.
            // Example: screen 1920, status bar 60, 20dp = 50, 7dp = 18, translation 0 gives top
            // 60, bottom 1920−50−60−18 = 1792, height 68.
            if (trackerExpanded) {
                flParams.topMargin = ViewUtils.getStatusBarHeight(ABBI.getApplication()) - (int) progressTrackerView.getTranslationY();
                flParams.bottomMargin = ViewUtils.getScreenSize().y - ViewUtils.dpToPx(20) - ViewUtils.getStatusBarHeight(ABBI.getApplication()) - ViewUtils.dpToPx(7) + (int) progressTrackerView.getTranslationY();
            } else {
                // Collapsed, the strip is 20dp high and starts 15dp below the bubble's bottom
                // edge. Example: bubble y 400, height 200, 15dp = 38, screen 1920, 20dp = 50 gives
                // top 638, bottom 1920−50−600−38 = 1232, height 50.
                flParams.topMargin = (int) bubbleView.getY() + bubbleView.getHeight() + ViewUtils.dpToPx(15);
                flParams.bottomMargin = ViewUtils.getScreenSize().y - ViewUtils.dpToPx(20) - ((int) bubbleView.getY() + bubbleView.getHeight()) - ViewUtils.dpToPx(15);
            }
            progressTrackerView.setLayoutParams(flParams);
        } catch (Exception e) {
            // Errors are logged, not thrown, and the tracker keeps its previous layout params.
            AbbiLog.error("handleWithProgressTrackerLayout failed " + e.getMessage());
        }
    }

    /**
     * Moves the bubble to the center of the visible content when it lies outside of it.
     */
    private void positionBubbleOnScreen() {
        try {
            // The root view's first child serves as the visible content area that the bubble must
            // sit inside.
            View tmp = ViewUtils.getRootView(AppInspector.getInstance().getCurrentActivity());

            if (tmp instanceof ViewGroup) {
                if (((ViewGroup) tmp).getChildCount() > 0) {
                    tmp = ((ViewGroup) tmp).getChildAt(0);

                    int[] pos = new int[2];
                    bubbleView.getLocationOnScreen(pos);

                    Rect r = new Rect();
                    tmp.getGlobalVisibleRect(r);

                    // Only the bubble's top-left corner is tested. An empty rect, meaning content
                    // not yet laid out, skips the move. Example: visible rect 0,0–1080,1920 and a
                    // 200×200 bubble outside it gives x 440, y 860.
                    if (r.width() > 0 && r.height() > 0 && !r.contains(pos[0], pos[1])) {
                        bubbleView.setX(r.centerX()-bubbleView.getWidth()/2);
                        bubbleView.setY(r.centerY()-bubbleView.getHeight()/2);
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to handleWithPowerModeLayout " + e.getMessage());
        }
    }

    @Override
    public void onLevelUp() {
        // Level changes in the bubble go to the highlight overlay: going up clears its selection,
        // going down resets it.
        cardView.clearSelection();
    }

    @Override
    public void onLevelDown() {
        cardView.resetSelection();
    }

    @Override
    public void onTargetFound(int id, boolean found) {
        // For id 0 the host is told whether or not a target was found. States 5, 6 and 7 cover
        // found at id 0, found at id > 0, and not found at id > 0. Id 0 with nothing found, and
        // negative ids, leave the state unchanged.
        if (preciseCaptureListener != null) {
            if (id == 0) {
                preciseCaptureListener.onShow2();
            }
        }
        if (id == 0 && found) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
        } else if (id > 0 && found) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
        } else if (id > 0 && !found) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
        }
    }

    public void setViewsListener(BubbleState listener) {
        viewsListener = listener;

        // Main-looper posts run in order, so if this is called after the constructor the views
        // already exist. Each view is styled only if built, and showViews calls this again after
        // attaching, so a listener set earlier is still applied.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bubbleView != null) {
                        viewsListener.applyLayout(bubbleView);
                    }
                    if (cardView != null) {
                        viewsListener.applyBadge(cardView);
                    }
                    if (panelView != null) {
                        viewsListener.applyText(panelView);
                    }
                    if (progressTrackerView != null) {
                        viewsListener.applyWalkthrough(progressTrackerView);
                    }
                    if (overlayView != null) {
                        viewsListener.applyPreciseCapture(overlayView);
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });
    }

    public void setBubbleListener(BubbleController listener) {
        bubbleListener = listener;
    }

    public void setPreciseCaptureListener2(BubbleHost listener) {
        // Kept even when the bubble is not built yet. The constructor's runnable applies it later.
        preciseCaptureListener = listener;

        if (bubbleView != null && bubbleView.getPreciseCaptureButtonsLayout() != null) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(listener);
        }
    }

    @Override
    public void onBusEvent(String key, Bundle arg) {
        AbbiLog.debug("onBroadcastEvent() called with key: %s", key);
        try {
            if (key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                // Translations are zeroed first, so positionBubbleOnScreen and the margin
                // calculation work from untranslated positions. The tracker is only reset and laid
                // out again while it is visible.
                bubbleView.setTranslationX(0);
                bubbleView.setTranslationY(0);
                positionBubbleOnScreen();
                if (progressTrackerView.getVisibility() == View.VISIBLE) {
                    progressTrackerView.setTranslationY(0);
                    progressTrackerView.setTranslationX(0);
                    layoutProgressTracker();
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to handle with broadcast event " + e.getMessage());
        }
    }

    @Override
    public void onEditStateChanged(boolean editing) {
        // Leaving edit mode drops the views listener, so later showViews calls no longer restyle
        // the views.
        if (!editing) viewsListener = null;
    }

    public void showViews() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppInspector.getInstance().getCurrentActivity();
                ViewUtils.addToActivity(activity, cardView, true);
                ViewUtils.addToActivity(activity, panelView, false);
                ViewUtils.addToActivity(activity, overlayView, false);
                // The bubble container is added after the highlight, tooltip and edit panels, and
                // the tracker last.
                ViewUtils.addToActivity(activity, overlayLayout, true);
                ViewUtils.addToActivity(activity, progressTrackerView, false);

                if (viewsListener != null) {
                    setViewsListener(viewsListener);
                }
                // Width and height are 0 before the first layout pass, and centring with those
                // values would misplace the bubble, so repositioning waits until the bubble has a
                // size.
                if (bubbleView.getWidth() > 0 && bubbleView.getHeight() > 0) {
                    positionBubbleOnScreen();
                }
            }
        });
    }

    public void hideViews() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Views are only detached. Their fields and state stay intact for the next
                // showViews.
                ViewUtils.removeFromParent(cardView);
                ViewUtils.removeFromParent(panelView);
                ViewUtils.removeFromParent(overlayView);
                ViewUtils.removeFromParent(overlayLayout);
                ViewUtils.removeFromParent(progressTrackerView);
            }
        });
    }

    public ViewHighlighter getCardResult() {
        // Delegates to the highlight overlay, so it needs the views to have been created.
        return cardView.getResult();
    }

    public Point getMainBubblePosition() {
        // Returns the main bubble's x/y relative to its parent, translation included and cut to
        // int, or null before the bubble is built.
        if (bubbleView != null && bubbleView.getMainBubbleView() != null) {
            return new Point((int) bubbleView.getMainBubbleView().getX(), (int) bubbleView.getMainBubbleView().getY());
        }
        return null;
    }

    public boolean dismissOverlay() {
        // Returns true only when the edit panel was editing and has now been hidden, so the caller
        // can tell whether this call handled the dismissal.
        if (overlayView != null && overlayView.isEditing()) {
            overlayView.hide();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, final MotionEvent event) {

        // The same listener serves bubbleView and progressTrackerView; the view argument tells
        // them apart.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                // Both positions are captured whichever view was touched, because dragging the
                // bubble also moves a collapsed tracker.
                bubbleStartX = (int) bubbleView.getX();
                bubbleStartY = (int) bubbleView.getY();
                trackerStartY = (int) progressTrackerView.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Check if dragged :
                if (!touchHandled.getAndSet(false)) {
                    if (view == progressTrackerView) {
                        try {
                            Rect rect = new Rect(progressTrackerView.getStartX(), progressTrackerView.getStartY(),
                                    progressTrackerView.getEndX(), progressTrackerView.getEndY());
                            // The tap must land inside the tracker's reported start/end bounds,
                            // using event coordinates relative to the tracker, and the tracker
                            // must be visible.
                            if (progressTrackerView.getVisibility() == View.VISIBLE && rect.contains((int) event.getX(), (int) event.getY())) {
                                // Translation is zeroed before toggling, so layoutProgressTracker
                                // computes margins without an offset.
                                progressTrackerView.setTranslationY(0);

                                progressTrackerView.toggleDocked();
                                trackerExpanded = !trackerExpanded;

                                layoutProgressTracker();
                            }
                        } catch (Exception e) {
                            AbbiLog.error("failed to handle with set new LayoutParams to mProgressTrackerView" + e.getMessage());
                        }
                    } else if (bubbleListener != null) {
                        // Hit-tests the main, secondary and navigate bubbles in that order, and
                        // the first hit wins. A disabled main bubble, or a secondary or navigate
                        // bubble that is not visible, is skipped. The navigate bubble passes its
                        // own secondary state to setActive.
                        Rect rect = new Rect();
                        bubbleView.getMainBubbleView().getHitRect(rect);
                        if (bubbleView.getMainBubbleView().isEnabled() && rect.contains((int) event.getX(), (int) event.getY())) {
                            bubbleListener.activate();
                        } else {
                            bubbleView.getSecondaryBubbleView().getHitRect(rect);
                            if (bubbleView.getSecondaryBubbleView().getVisibility() == View.VISIBLE && rect.contains((int) event.getX(), (int) event.getY())) {
                                bubbleListener.deactivate();
                            } else {
                                bubbleView.getNavigateBubbleView().getHitRect(rect);
                                if (bubbleView.getNavigateBubbleView().getVisibility() == View.VISIBLE && rect.contains((int) event.getX(), (int) event.getY())) {
                                    bubbleListener.setActive(bubbleView.getNavigateBubbleView().isSecondaryState());
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Distance shift:
                if (Math.abs(event.getRawX() - touchStartRawX) > 50
                        || Math.abs(event.getRawY() - touchStartRawY) > 50) {
                    touchHandled.set(true);
                }

                // In effect "unless the expanded tracker is being dragged". The bubble follows
                // every move on itself, and moves on the tracker only when the tracker is
                // collapsed. Moves below the threshold also move it.
                if ((view == progressTrackerView && !trackerExpanded) || view != progressTrackerView) {
                    bubbleView.setX((int) (bubbleStartX + (event.getRawX() - touchStartRawX)));
                    bubbleView.setY((int) (bubbleStartY + (event.getRawY() - touchStartRawY)));
                    // A collapsed tracker follows vertically only, keeping its gap below the
                    // bubble.
                    if (!trackerExpanded) {
                        progressTrackerView.setY((int) (trackerStartY + (event.getRawY() - touchStartRawY)));
                    }
                }
                break;
        }

        // Returning true consumes every event, which keeps MOVE and UP arriving after DOWN.
        return true;
    }
}
