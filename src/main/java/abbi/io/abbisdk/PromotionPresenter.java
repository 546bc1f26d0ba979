/*
 * Runs one promotion's lifecycle. show builds the promotion's views on the main thread through
 * PromotionViewFactory, passing itself as both CTA listener and view listener. destroy dismisses
 * those views and announces the end on EventBus2. CTA clicks, CTA actions and back-button bus
 * events all go through dispatchCta to PromotionCallback.onPromotionFinished, while slide events
 * are reported to CampaignManager. The slides list is assigned and cleared only inside tasks
 * posted to the main looper.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class PromotionPresenter implements EventBus2.EventBusListener, CtaEvent.CtaListener, PromotionViewListener {

    private WMPromotionObject promotion;
    /**
     * Views from the factory. It is null until show's posted task runs, stays null if the factory
     * returns null or throws, and becomes null again after destroy's posted task.
     */
    private List<PromotionView2> slides;
    /**
     * Cleared by destroy, so CTAs and closes that arrive afterwards reach no callback.
     */
    private PromotionCallback callback;

    public PromotionPresenter(final WMPromotionObject promotion, PromotionCallback callback) {
        this.promotion = promotion;
        this.callback = callback;
    }

    /**
     * Exceptions thrown by the callback are swallowed, so a CTA never propagates an error back
     * into view or bus code.
     */
    private void dispatchCta(long stepId, final String cta) {
        try {
            if (this.callback != null) {
                this.callback.onPromotionFinished(this.promotion, cta, stepId);
            }
        } catch (Exception e) {
            // callback failures are ignored
        }
    }

    public void show() {
        // the back key is the shown campaign's; a launcher stays
        if (!promotion.isLauncher()) {
            EventBus2.getInstance().register(this, "walkme.sdk.BACK_BUTTON_PRESSED");
        }

        // View creation is posted to the main looper. When show itself runs on the main thread,
        // onWalkthroughEnd below is called before the views exist.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    slides = PromotionViewFactory.createPromotionViews(promotion, PromotionPresenter.this, PromotionPresenter.this);
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });

        if (callback != null) {
            callback.onWalkthroughEnd();
        }
    }

    @Override
    public void onSlideLeft(int slideIndex, Integer componentId, int promotionId) {
        try {
            // The outcome is reported with the slide index, component id and promotion id;
            // failures are only logged.
            CampaignManager.getInstance().reportStepOutcome(promotion, slideIndex, componentId, promotionId);
        } catch (Exception e) {
            AbbiLog.error("failed to send slide clicked " + e);
        }
    }

    @Override
    public void onCtaAction(long stepId, String cta, long promotionId) {
        // Only stepId and cta reach the callback, through dispatchCta.
        dispatchCta(stepId, cta);
    }

    @Override
    public void onCtaClicked(CtaEvent event) {
        dispatchCta(event.getCtaId(), event.getCta());
    }

    @Override
    public void onBusEvent(String event, Bundle data) {
        try {
            AbbiLog.debug("onBroadcastEvent() called with key: %s", event);

            switch (event) {
                case "walkme.sdk.BACK_BUTTON_PRESSED":
                    dispatchCta(-1, "abbi://cancel");
                    break;
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Slide dismissal is posted to the main looper, while the callback reset, bus unregistration
     * and PROMOTION_DESTROYED post run immediately on the calling thread.
     */
    public void destroy() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (slides != null) {
                    for (PromotionView2 slide : slides) {
                        try {
                            // With accessibility enabled, the first child of the slide's parent is
                            // set back to IMPORTANT_FOR_ACCESSIBILITY_AUTO and sent a focus event
                            // 300 ms later. This reverses the NO_HIDE_DESCENDANTS that
                            // announcePromotion sets on the container's first child.
                            if (AppInspector.getInstance().getConfig().isAccessibilityEnabled() &&
                                    UserData.getInstance().getAccessibilityState().equals("enabled")) {
                                final View child = ((ViewGroup) slide.getParent()).getChildAt(0);
                                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                        } catch (Exception e) {
                                            AbbiLog.error("failed to sendAccessibilityEvent " + e.getMessage());
                                        }
                                    }
                                }, 300);
                            }
                        } catch (Exception e) {
                            AbbiLog.error("failed to setImportantForAccessibility " + e.getMessage());
                        }
                        // Each slide is dismissed even when its accessibility step throws.
                        slide.dismiss();
                    }
                    slides.clear();
                    slides = null;
                }

            }
        });
        callback = null;

        EventBus2.getInstance().unregister(this);

        Bundle bundle = new Bundle();
        // Listeners can match the destroyed promotion by the "promotion_id" long.
        bundle.putLong("promotion_id", promotion.getPromotionId());
        EventBus2.getInstance().post("walkme.sdk.PROMOTION_DESTROYED", bundle);
    }

    @Override
    public void onSlideShown(int slideIndex, Integer componentId, int promotionId) {
        try {
            CampaignManager.getInstance().reportStepEvent(promotion, slideIndex, componentId, promotionId);
        } catch (Exception e) {
            AbbiLog.error("failed to send transfer slide" + e);
        }
    }

    @Override
    public void onClosed() {
        // A view's close stops everything through onStopAll, as long as destroy has not yet
        // cleared the callback.
        if (callback != null) {
            callback.onStopAll();
        }
    }

    /**
     * Lets each view react to the host resuming; ClickablePromotionView uses this to end skippable
     * modal steps.
     */
    public void onPromotionResumed() {
        if (slides != null) {
            for (PromotionView2 slide : slides) {
                slide.onResume();
            }
        }
    }

    /**
     * Receives CTA results, the walkthrough-end notice sent from show, and the stop-all request
     * that follows a view closing.
     */
    public interface PromotionCallback {
        void onPromotionFinished(WMPromotionObject promotion, String cta, long stepId);

        void onWalkthroughEnd();

        void onStopAll();
    }
}
