/*
 * Creates and attaches the views for a promotion according to its campaign type. It sizes the
 * layout params from the current activity's content container and action bar, builds one view for
 * the type, and adds it to that container. For a tablet walkthrough step, it may also build an
 * OverlayPromotionView and attach it to the content view of the window beneath the top one.
 * Returns null when the type is missing or not handled.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.core.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

class PromotionViewFactory {

    /**
     * The first entry goes into the top container and any later entries into the window beneath.
     * PromotionPresenter calls this from a task posted to the main looper.
     */
    static List<PromotionView2> createPromotionViews(final WMPromotionObject promotion,
                                                    CtaEvent.CtaListener ctaListener,
                                                    PromotionViewListener listener) {
        final List<PromotionView2> result;
        CampaignTypes.CampaignType cls = promotion.getCls();

        if (cls == null) {
            AbbiLog.error("Promotion has no type, can't create new instance of promotion view");
            result = null;
        } else {
            Context context;
            ViewGroup container;
            final Activity activity = AppInspector.getInstance().getCurrentActivity();
            List<View> rootViews = ViewUtils.getRootViews();
            final View rootView = ViewUtils.getTopView();

            // The context comes from the top root view when there is one, otherwise from the
            // current activity.
            if (rootView != null) {
                context = rootView.getContext();
            } else {
                context = activity;
            }
            boolean isActionbarInUse = ActivityHelper.hasActionBar(activity);
            int contentViewId = ViewUtils.getContentViewId(activity, isActionbarInUse);
            // The content view id depends on whether an action bar is in use. If that id is not
            // found under the top view, the top view itself becomes the container.
            container = (ViewGroup) rootView.findViewById(contentViewId);

            if (container == null) {
                container = (ViewGroup) rootView;
            }
            Point screenSize = ViewUtils.getContainerSize(activity, container);
            int actionBarHeight = 0;

            if (isActionbarInUse) {
                actionBarHeight = ViewUtils.getActionBarHeight(activity);
            }
            boolean isTablet = ViewUtils.isTabletLayout();

            // On tablets, the container's current width and height replace the size from
            // getContainerSize.
            if (isTablet) {
                screenSize.x = container.getWidth();
                screenSize.y = container.getHeight();
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);

            // Take a FrameLayout container on API 23 or lower, with a 1200 px container and a 56
            // px action bar. The height becomes 1200 + 56 = 1256 with no margin. Otherwise the
            // view is 1200 tall with a 56 px top margin.
            if ((container instanceof FrameLayout) && Build.VERSION.SDK_INT <= 23) {
                params = new RelativeLayout.LayoutParams(screenSize.x, actionBarHeight + screenSize.y);
            } else {
                params.topMargin = actionBarHeight;
            }
            result = new ArrayList<>();
            PromotionView2 view;

            switch (cls) {
                case LAUNCHER:
                    view = new LauncherPromotionView(context, params, promotion, ctaListener);
                    result.add(view);
                    break;
                case WALKTHROUGH:
                case SWT:
                    final PromotionStep currentStep = ((Tour) promotion).getCurrentStep();

                    // Current steps that are WT get a tooltip or overlay view; other steps get a
                    // ClickablePromotionView built from the current step itself.
                    if (promotion.isCurrentStepWT()) {
                        if (currentStep.isTooltip()) {
                            view = new TooltipView2(context, params, promotion, ctaListener);
                        } else {
                            view = new PromotionOverlayView(context, params, promotion, ctaListener);
                        }
                    } else {
                        view = new ClickablePromotionView(context, params, currentStep, ctaListener);
                    }
                    // Only walkthrough views get the view listener, so only they can lead to
                    // onClosed.
                    view.setListener(listener);
                    if (isTablet) {
                        ViewCompat.setElevation(view, 100);
                    }
                    result.add(view);

                    // On a tablet with more than one root window, the extra overlay is sized by
                    // mapping the saved screen size onto the underlying content view. It is kept
                    // only when it contains a mask component.
                    if (isTablet && promotion.isCurrentStepWT()) {
                        if (rootViews.size() > 1) {
                            Point savedSize = ViewUtils.getScreenSize();
                            View underlyingLayout = rootViews.get(rootViews.size() - 2).findViewById(contentViewId);
                            Point point = ViewUtils.getPointOnView(underlyingLayout, savedSize.x, savedSize.y);
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(point.x, point.y);

                            OverlayPromotionView underlyingOverlay = new OverlayPromotionView(context, promotion, params1);

                            if (underlyingOverlay.removeFromParent()) {
                                result.add(underlyingOverlay);
                            }
                        }
                    }
                    break;
                case NATIVE_SURVEY:
                    view = new SurveyPromotionView2(context, params, promotion, ctaListener);
                    result.add(view);
                    announcePromotion(container, view, promotion);
                    break;
                case SURVEY:
                    view = new SurveyPromotionView(context, params, promotion, ctaListener);
                    result.add(view);
                    break;
                case PROMOTION:
                    view = new ClickablePromotionView(context, params, promotion, ctaListener);
                    result.add(view);
                    announcePromotion(container, view, promotion);
                    break;
                default:
                    // Unhandled types return null before anything is attached.
                    return null;
            }

            // Only the first view is added to the top container here.
            container.addView(view);

            if (result.size() > 1) {
                // With a single root window this is -1, and the extra views are not attached.
                int rootViewIndex = rootViews.size() - 2; //get the root view right underneath the top one

                for (int i = 1; i < result.size(); i++) {
                    final PromotionView2 underlyingView2 = result.get(i);

                    if (rootViewIndex >= 0) {
                        ViewGroup underlyingViewLayout = (ViewGroup) rootViews.get(rootViewIndex).findViewById(contentViewId);

                        if (underlyingViewLayout == null) { //fall back to the activity's decor view
                            underlyingViewLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(contentViewId);
                        }
                        underlyingViewLayout.addView(underlyingView2);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs only when both the app config and the user's accessibility state are enabled. It hides
     * the container's first child and its descendants from accessibility on KitKat and later.
     * After 300 ms it sends a focus event to the view that ActivityHelper picks inside the
     * promotion. Any failure is logged.
     */
    private static void announcePromotion(final ViewGroup container, final PromotionView2 view, final WMPromotionObject promotion) {
        try {
            //announce slide
            if (AppInspector.getInstance().getConfig().isAccessibilityEnabled() &&
                    UserData.getInstance().getAccessibilityState().equals("enabled")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final View child = container.getChildAt(0);
                    child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        try {
                            View focusView = ActivityHelper.findAccessibilityViewToFocus(view, promotion.getPromotionId());
                            focusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        } catch (Exception e) {
                            AbbiLog.error("failed to setImportantForAccessibility " + e.getMessage());
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {
            AbbiLog.error("failed to setImportantForAccessibility " + e.getMessage());
        }
    }
}
