/*
 * Decides which in-app campaign to show and when, presents it, and reacts to how the user leaves
 * it. Bus events and decideNow are queued onto one background worker. There decide2 tries, in
 * priority order, the launcher refresh, a pending walkthrough, a pending campaign set through
 * setPendingCampaign, then static and finally dynamic campaigns. Regular campaigns and launchers
 * sit in two separate presenter slots. Walkthroughs are driven by a WalkthroughPlayer that calls
 * back here for each step transition. Click outcomes from a presenter come back through
 * onPromotionFinished, which logs events, advances or stops walkthroughs and clears the presenter
 * slots.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One shared instance receives walkthrough step callbacks, bus events and presenter outcome
 * callbacks, and keeps all display state in the fields below. Most decision work runs on the
 * background queue held in handler.
 */
public class CampaignManager implements WalkthroughPlayer.WalkthroughListener, EventBus2.EventBusListener, PromotionPresenter.PromotionCallback {

    /**
     * Created lazily by getInstance; the constructor is also public, so nothing here enforces a
     * single instance.
     */
    private static CampaignManager instance = null;
    /**
     * Non-null while a walkthrough plays; isWalkthroughRunning reads it. dismissCurrent stops and
     * clears it, and runPostActions clears it without stopping when the finished tour has the same
     * id.
     */
    private WalkthroughPlayer walkthroughSession;
    /**
     * Consumed by decide2 when no regular presenter is showing; it is cleared only after
     * startWalkthroughStep succeeds, or by clearPendingStep.
     */
    private Tour pendingWalkthrough;
    private ABBI.WMCampaignInfoListener campaignInfoListener;
    /**
     * Zero means nothing is pending. setPendingCampaign sets it together with the trigger, time,
     * source and step index below, and decide2 clears it once the campaign is presented.
     */
    private long pendingPromotionId;
    private CampaignTrigger.TriggerType pendingTrigger;
    private long pendingTime;
    private String pendingSource;
    /**
     * Null or negative means start from the walkthrough's default step; see hasPendingStepIndex.
     */
    private Integer pendingStepIndex = null;
    /**
     * Set by the configuration-changed bus event so that the next decide2 calls applyPromotions
     * once before it looks for static campaigns.
     */
    private boolean configChanged = false;
    /**
     * The last non-launcher campaign or walkthrough that was started. dismissCurrent clears it,
     * and setPendingCampaign reads it to log a cancel before it dismisses.
     */
    private WMPromotionObject currentPromotion;
    /**
     * Id of the launcher last presented by refreshCampaigns. Its filter is re-evaluated while that
     * launcher stays on screen.
     */
    private long lastStepPromotionId;
    /**
     * Worker queue shared with the realtime manager. onBusEvent and decideNow post onto it, so
     * decide2 and the bus handlers run one after another there.
     */
    private final BackgroundWorker handler;
    /**
     * Slot for the regular campaign or walkthrough step on screen. A non-null value blocks the
     * pending, static and dynamic paths in decide2.
     */
    private PromotionPresenter activePromotionView;
    /**
     * Separate slot for a launcher, so a launcher can stay visible beside a regular campaign.
     * dismissLauncher empties it.
     */
    private PromotionPresenter launcherView;
    /**
     * Set just before a static campaign is presented, and blocks further static presentation. It
     * is reset by onPromotionFinished, dismissCurrent, the activity-paused event and a failed
     * pending lookup.
     */
    private boolean drawingPromotion = false;
    /**
     * While true, decide2 returns at once. It starts false only if promo data already exists at
     * construction; otherwise the DATA_FETCHED event clears it.
     */
    private boolean dataNotFetched;

    // singleTone
    public CampaignManager() {
        // Events are later posted to this queue. The bus registration happens in the constructor,
        // so events can reach onBusEvent as soon as the instance exists.
        this.handler = PromotionRealtimeManager.getInstance().getRealtimeDataQueue();
        this.registerBusListeners();
        dataNotFetched = PromotionManager2.getInstance().getPromoData() == null;
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public synchronized static CampaignManager getInstance() {
        if (instance == null) {
            instance = new CampaignManager();
        }
        return instance;
    }

    /**
     * Spotlights a native view: the target is built from the current activity and the found view,
     * the element's display settings are applied, and the tour is shown. Any exception is only
     * logged, so nothing appears for that step.
     */
    private void playStep(final Tour tour, final ElementResult result) {
        try {
            View target = result.getView();
            ElementDescription elementDescription = result.getFeatureElement().getDescription();
            Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

            tour.setTarget(new SpotlightTarget(currentActivity, target));
            tour.applySettings(elementDescription);
            presentPromotion(tour);
        } catch (Exception ex) {
            AbbiLog.error(ex.toString());
        }
    }

    /**
     * Runs an automated step. Unless the step is paused, it waits the step's automation delay on
     * the calling thread's looper, computes a tap point, optionally plays a ripple there, then
     * simulates the tap and advances the walkthrough. A paused step is simply not scheduled.
     */
    private void playStepDelayed(final Tour tour, final PromotionStep step, final ElementResult result) {
        if (!step.isAutomationPaused()) {
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        float x;
                        float y;
                        // Web elements use the centre of their reported frame. Native views use
                        // the centre of their on-screen rectangle: for a rect of left 100, top
                        // 200, right 300, bottom 260 the tap lands at (200, 230).
                        if (result.isWebElement()) {
                            x = result.getFeatureElement().getDescription().getWebElemDesc().getFrame().centerX();
                            y = result.getFeatureElement().getDescription().getWebElemDesc().getFrame().centerY();
                        } else {
                            Rect rectangle = new Rect();
                            result.getView().getGlobalVisibleRect(rectangle);
                            x = rectangle.centerX();
                            y = rectangle.centerY();
                        }
                        // Decides which root receives the simulated tap and where the ripple is
                        // attached: the activity's top view, or the dialog root when the step's
                        // element lives in a dialog.
                        boolean isDialog = step.getElement().getViewElement() != null && step.getElement().getViewElement().isInDialog(); // the element we should tap is in dialog

                        View targetView;
                        if (!isDialog) {
                            targetView = ActivityHelper.getTopView(AppInspector.getInstance().getCurrentActivity()); // get top view
                        } else {
                            targetView = ActivityHelper.getDialogRootView();
                        }

                        if (targetView != null) {
                            if (step.isTapEffectEnabled()) {
                                final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
                                final RippleView rippleView = new RippleView(currentActivity, (int)x, (int)y);

                                if (!isDialog) {
                                    ActivityHelper.addToWindow(currentActivity, rippleView, true);
                                } else {
                                    // In a dialog the ripple sits inside the popup, so the window
                                    // coordinates are shifted by the popup's window position. With
                                    // x = 200 and the popup at x = 50, the ripple centre becomes
                                    // 150. The ripple is sized to the popup.
                                    final ViewGroup rootView = (ViewGroup) ActivityHelper.getDialogRootView();
                                    View popUpView = ActivityHelper.getPopupRootView(result.getView());

                                    int[] viewLocation = new int[2];
                                    popUpView.getLocationInWindow(viewLocation);

                                    x -= viewLocation[0];
                                    y -= viewLocation[1];

                                    rippleView.setCenter((int) x, (int) y);
                                    rippleView.setLayoutParams(new RelativeLayout.LayoutParams(popUpView.getWidth(), popUpView.getHeight()));

                                    rootView.addView(rippleView);
                                }

                                rippleView.animateRipple();

                                // Final copies for the inner runnable, because x and y were
                                // reassigned above. The tap uses the shifted coordinates when the
                                // element is in a dialog.
                                final float richX = x;
                                final float richY = y;
                                final View globalView = targetView;

                                // The 600 ms wait lets the ripple animate before it is removed and
                                // the tap is simulated on the main thread.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Preview runs do not mark the campaign as seen.
                                        if (!tour.getPromotionEventsData().isPreview()) {
                                            PromotionManager2.getInstance().getPromoData().markSeen(tour.getPromotionId());
                                        }
                                        ActivityHelper.removeFromParent(rippleView);
                                        TouchSimulator.simulateTap(globalView, richX, richY);
                                        if (walkthroughSession != null) {
                                            // Logs the step click with the value 5, the same value
                                            // the no-ripple branch below passes, then moves to the
                                            // next step. Nothing is logged or advanced if the
                                            // session ended during the delay.
                                            PromotionEventLogger.sendStepClick(tour, step, walkthroughSession.getPreviousStep(), 5);
                                            walkthroughSession.advance();
                                        }
                                    }
                                }, 600);

                            } else {
                                // Without the tap effect the tap, log and advance happen
                                // immediately, with no extra wait.
                                TouchSimulator.simulateTap(targetView, x, y);
                                if (walkthroughSession != null) {
                                    PromotionEventLogger.sendStepClick(tour, step, walkthroughSession.getPreviousStep(), 5);
                                    walkthroughSession.advance();
                                }
                            }
                        }
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                }
            }, step.getAutomationDelay());
        }
    }

    /**
     * Runs on the worker thread and is synchronized. At most one kind of campaign is started per
     * call, in the order launcher refresh, pending walkthrough, pending campaign, static, dynamic.
     * A running walkthrough blocks everything after the launcher refresh.
     */
    @WorkerThread
    private synchronized void decide2(final PromotionRealtimeManager.ImpressionCounters counters) {
        if (dataNotFetched) {
            AbbiLog.verbose("decide() stopped. data wasn't fetched yet.");
            return;
        }

        // Launchers are handled first and independently; refreshCampaigns may show or dismiss one
        // even when this call then stops early.
        refreshCampaigns();

        // A pending walkthrough always ends this call. If it fails to start, it stays pending and
        // is retried on the next decision.
        if (activePromotionView == null && hasPendingWalkthrough()) {
            if (startWalkthroughStep(pendingWalkthrough)) {
                pendingWalkthrough = null;
            }
            return;
        }

        if (isWalkthroughRunning()) {
            AbbiLog.verbose("decide() stopped. walkthrough running.");
            return;
        }

        // isPendingPromotionValid presents the pending campaign as a side effect. Pending state is
        // cleared only when that succeeds; on failure the call falls through to the static and
        // dynamic paths with the pending id kept, unless an exception already reset it.
        if (activePromotionView == null && hasPendingPromotion() && isPendingPromotionValid()) {
            pendingPromotionId = 0;
            pendingStepIndex = null;
            return;
        }

        // Applied at most once per configuration change, and only when the earlier steps did not
        // return.
        if (configChanged) {
            PromotionManager2.getInstance().applyPromotions();
            configChanged = false;
        }

        // Dynamic campaigns are tried only when no regular presenter is showing and no static
        // campaign was presented.
        if (activePromotionView == null && !tryPresentStaticCampaigns()) {
            if (tryPresentDynamic(counters)) {
                AbbiLog.verbose("Dynamic mPromotion shown");
            }
        }
    }

    /**
     * Resets widgets so a reshown campaign starts fresh: carousels go back to index 0, inputs to
     * an empty value, and "group" widgets are walked recursively. An exception stops the walk for
     * the rest of this list and is only logged.
     */
    private void cleanWidgetState(List<ContentElement> widgetList) {
        try {
            if (widgetList != null) {
                for (ContentElement widget : widgetList) {
                    if (widget instanceof CarouselGroup) {
                        ((CarouselGroup) widget).setSelectedIndex(0);
                    }

                    if (widget instanceof InputWidget) {
                        ((InputWidget) widget).setValue("");
                    }

                    if (widget.getType().equals("group")) {
                        cleanWidgetState(((WidgetGroup2) widget).getWidgets());
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to clean Widget State " + e.getMessage());
        }
    }

    /**
     * Despite the name, this returns true only when both timestamps are non-zero and both are at
     * least 1.5 units older than now. Because the differences are whole numbers, that means at
     * least 2: with now = 100, a timestamp of 98 passes and 99 fails.
     */
    private boolean isActivityRecent(long counters, long recentUserActivityMs) {
        long now = ActivityHelper.currentTimeSeconds();
        boolean conditionPassed = 0 != recentUserActivityMs && 0 != counters;
        conditionPassed = conditionPassed && (now - recentUserActivityMs >= 1.5);
        conditionPassed = conditionPassed && (now - counters >= 1.5);
        return conditionPassed;
    }

    /**
     * Passes when two caps both hold. The session count for the campaign's type must be below the
     * type's session cap, and this campaign's own hit count must be below its per-campaign cap. If
     * reading counters or config throws, the campaign is treated as under the limit and true is
     * returned.
     */
    private boolean isUnderSessionLimit(final WMPromotionObject mPromotion, final PromotionRealtimeManager.ImpressionCounters counters) {
        CampaignTypes.TriggerType promotionTriggerType = mPromotion.getTrigger();
        CampaignTrigger.TriggerType triggerType = mPromotion.getPromotionEventsData().getTriggerType();

        try {
            boolean conditionPassed = true;
            long maxSessionTemp = 0;
            long promotionCountForSessionTemp = 0;
            int promotionHitsCount = 0;

            // Only static and happy-moment campaigns have a session count; for other types it
            // stays 0, so the session check below always passes for them (0 < 1).
            if (promotionTriggerType == CampaignTypes.TriggerType.STATIC) {
                promotionCountForSessionTemp = counters.getStaticCount();
            } else if (promotionTriggerType == CampaignTypes.TriggerType.HAPPY_MOMENT) {
                promotionCountForSessionTemp = counters.getHappyMomentCount();
            }

            if (counters.getPromotionHits().containsKey(mPromotion.getPromotionId())) {
                // Hits are counted per campaign id; a campaign with no entry counts as 0 hits.
                promotionHitsCount = counters.getPromotionHits().get(mPromotion.getPromotionId());
            }

            // get session max for current mPromotion type.
            JSONObject jsonObject = AppInspector.getInstance().getConfig().getCaps();
            long maximumForCurrentCampaignType = 1; //default 1 mPromotion per session.

            // API triggered campaigns have their own limit for the promotion hits.
            if (triggerType == CampaignTrigger.TriggerType.TRIGGER_API) {
                // This API cap is overwritten when the campaign type is static, because the static
                // branch below always replaces the per-campaign cap.
                maximumForCurrentCampaignType = jsonObject.optInt("max_session_api_imps", 100000);
            }

            // the session max is 1 unless the config gives another value; the static max also limits the hits
            if (promotionTriggerType == CampaignTypes.TriggerType.STATIC) {
                // Example: a static campaign with no config override has both caps at 3. A session
                // count of 2 with 1 hit passes, while 3 hits fails.
                maxSessionTemp = jsonObject.optInt("max_session_static_imps", 3);
                maximumForCurrentCampaignType = maxSessionTemp;
            } else if (promotionTriggerType == CampaignTypes.TriggerType.HAPPY_MOMENT) {
                // Happy-moment campaigns keep a per-campaign cap of 1, or the API cap, while the
                // session cap comes from config with a default of 1.
                maxSessionTemp = jsonObject.optInt("max_session_happy_moment_imps", 1);
            } else {
                maxSessionTemp = 1;
            }

            long maxSession = maxSessionTemp;

            // Session max allowed reached - current/campaigns in session.
            conditionPassed = promotionCountForSessionTemp < maxSession;
            conditionPassed = conditionPassed && promotionHitsCount < maximumForCurrentCampaignType;
            return conditionPassed;

        } catch (Exception ex) {
            AbbiLog.error("error for mPromotion type: %s. error: %s", mPromotion.getCls(), ex.getMessage());
        }
        return true;
    }

    /**
     * Spotlights an element inside web content: the target combines the host view with the
     * element's reported frame. Settings are applied before the target is set here, the reverse of
     * playStep.
     */
    private void playStepFromCo(final Tour tour, final ElementResult result) {
        try {
            Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
            FeatureElement featureElement = result.getFeatureElement();
            tour.applySettings(featureElement.getDescription());
            ElementInfo elemData = featureElement.getDescription().getWebElemDesc();

            tour.setTarget(new SpotlightTarget(currentActivity, result.getView(), elemData.getFrame()));
            presentPromotion(tour);
        } catch (Exception ex) {
            AbbiLog.error(ex.toString());
        }
    }

    /**
     * Shows a campaign in the right slot: a launcher replaces any earlier launcher, and anything
     * else replaces the regular presenter. It then marks the campaign seen unless it is a preview,
     * posts the shout-out-started bus event with the id, sends an impression for non-walkthroughs,
     * and stores the seen time.
     */
    private void presentPromotion(WMPromotionObject promotion) {
        if (promotion.isLauncher()) {
            dismissLauncher();
            launcherView = new PromotionPresenter(promotion, this);
            launcherView.show();
        } else {
            if (activePromotionView != null) {
                activePromotionView.destroy();
                activePromotionView = null;
            }
            activePromotionView = new PromotionPresenter(promotion, this);
            activePromotionView.show();
        }

        if (!promotion.getPromotionEventsData().isPreview()) {
            PromotionManager2.getInstance().getPromoData().markSeen(promotion.getPromotionId());
        }

        Bundle userData = new Bundle();
        userData.putLong("walkme.sdk.PROMOTION_ID", promotion.getPromotionId());
        EventBus2.getInstance().post("walkme.sdk.KEY_SHOUTOUT_STARTED", userData);

        // Walkthroughs get their impression from onStepAdvanced instead, where sendImpression
        // limits it to once per tour.
        if (!promotion.isWalkthrough()) {
            sendImpression(promotion);
        }
        saveSeenTimestamp(promotion);
    }

    private void handleLauncherClose(String link, WMPromotionObject launcherPromotion) {
        try {
            if (launcherView == null) {
                return;
            }
            if (link.equals("abbi://close")) {
                PromotionManager2.getInstance().getPromoData().removeLauncherPromotion(launcherPromotion.getPromotionId());
                PromotionManager2.getInstance().clearPendingPromotion();
                dismissLauncher();
            }
        } catch (Exception e) {
            AbbiLog.error("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());
        }
    }

    /**
     * Finds the single dynamic candidate and presents it as a happy moment only if every gate
     * passes: session caps, a quiet period of user activity, at most one view root, the campaign
     * filter, enough user age, and reporting disabled. The first failing gate returns false.
     */
    private boolean tryPresentDynamic(PromotionRealtimeManager.ImpressionCounters counters) {
        try {
            WMPromotionObject dynamicMPromotion = PromotionManager2.getInstance().getDynamicPromotion();
            if (dynamicMPromotion != null) {
                boolean passedSessionCapCondition = isUnderSessionLimit(dynamicMPromotion, counters);
                if (!passedSessionCapCondition) {
                    AbbiLog.verbose("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                    return false;
                }
                // isActivityRecent is true only after both timestamps are at least 2 seconds old,
                // so true here means the user has been quiet.
                boolean hadNoActivityAtAll = isActivityRecent(counters.getLastEventTime(), counters.getLastUserActivityTime());

                if (!hadNoActivityAtAll) {
                    AbbiLog.verbose("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadNoActivityAtAll);
                    return false;
                }
                int viewRootCount = AppInspector.getInstance().getViewRootViewsCount();
                int maxViewRootForPromotion = 1;
                // Two or more roots, such as a dialog over the activity, block dynamic campaigns.
                if (viewRootCount > maxViewRootForPromotion) {
                    AbbiLog.verbose("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootCount, maxViewRootForPromotion);
                    return false;
                }
                boolean areConditionsOK = PromotionEvaluator.getInstance().evalPromotionFilter2(dynamicMPromotion.getPromotionId());
                if (!areConditionsOK) {
                    AbbiLog.verbose("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
                    return false;
                }

                // check if user spent enough time in the app
                boolean didUserSpentEnoughTimeInApp = UserData.getInstance().getUserAgeMillis() > PromotionRealtimeManager.resetIntervalMs;
                // Young users are blocked unless the realtime manager's bypass flag is set; the
                // user's age must exceed the reset interval.
                if (!didUserSpentEnoughTimeInApp && !PromotionRealtimeManager.getInstance().isBypassRealtimeAlgo()) {
                    AbbiLog.debug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");
                    return false;
                }

                // Nothing dynamic is shown while reporting is enabled.
                if (AppInspector.getInstance().isReportingEnabled()) {
                    return false;
                }

                presentCampaign(dynamicMPromotion, CampaignTrigger.TriggerType.HAPPY_MOMENT);
                return true;
            }
        } catch (Exception ex) {
            AbbiLog.error("tryPresentingDynamicCampaigns() error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Walkthroughs and launchers send their impression once per object, guarded by the object's
     * flag; other campaigns send one on every presentation. Any failure is silently ignored.
     */
    private void sendImpression(WMPromotionObject promotion) {

        try {

            if (promotion.isWalkthrough() || promotion.isLauncher()) {
                if (promotion.wasImpressionSent()) {
                    return;
                }
                promotion.setImpressionSent();
            }
            PromotionEventLogger.sendPromotionImpression(promotion);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stored under the promotion id as a string, with wall-clock milliseconds as the value; a
     * later presentation overwrites it.
     */
    private void saveSeenTimestamp(WMPromotionObject promotion) {
        long systemTimeMillis = System.currentTimeMillis();
        Storage.getInstance().putValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotion.getPromotionId()), systemTimeMillis);
    }

    /**
     * When a step index is pending, that step's level is set to SELECTED_STEP and the walkthrough
     * starts there. For SWT tours the index is looked up as a step id, for others as a list
     * position. The pending index itself is not cleared here.
     */
    private boolean startWalkthroughStep(final Tour tour) {
        if (hasPendingStepIndex()) {
            if (tour.isSWT()) {
                tour.getStepById(pendingStepIndex).getPromotionEventsData().setLevel(CampaignTrigger.Level.SELECTED_STEP);
            } else {
                tour.getStep(pendingStepIndex).getPromotionEventsData().setLevel(CampaignTrigger.Level.SELECTED_STEP);
            }

            return startWalkthrough(tour, pendingStepIndex);
        } else {
            return startWalkthrough(tour, null);
        }
    }

    /**
     * Builds a snapshot of user data, the last CTA and the campaign id for the host listener. The
     * attribute maps are copied into new HashMaps, so the listener does not receive the live maps.
     */
    private void notifyCampaignDismissed(WMPromotionObject promotion) {
        if (campaignInfoListener != null) {
            WMCampaignInfo campaignInfo = new WMCampaignInfo(UserData.getInstance()
                    .toJson(), promotion.getLastCta(), String.valueOf(promotion.getLastCtaId()), String.valueOf(promotion.getPromotionId()),
                    new HashMap<>(UserData.getInstance().getUserAttributes().getPublicAttributes()), new HashMap<>(UserData.getInstance()
                    .getUserAttributes().getPrivateAttributes()));
            campaignInfoListener.onCampaignDismissed(campaignInfo);
        }
    }

    /**
     * A single step resets its tooltip widgets; a tour resets the widgets of every step. Other
     * campaign kinds are left as they are.
     */
    private void cleanWidgets(WMPromotionObject promotion) {
        try {
            if (promotion instanceof PromotionStep) {
                cleanWidgetState(((PromotionStep) promotion).getTooltipWidgets());
            } else if (promotion instanceof Tour) {
                List<PromotionStep> promotionSteps = ((Tour) promotion).getSteps();

                for (PromotionStep step : promotionSteps) {
                    cleanWidgetState(step.getTooltipWidgets());
                }
            }
        } catch (Exception ex) {
            AbbiLog.error("failed to getPromotion widgets " + ex.getMessage());
        }
    }

    /**
     * Subscribes to the keys handled in onBusEvent. Any key that reaches onBusEvent without its
     * own case falls to the default branch, which runs decide2.
     */
    private void registerBusListeners() {
        EventBus2.getInstance().register(this,
                "walkme.sdk.UI_CHANGED",
                "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.ACTIVITY_PAUSED",
                "walkme.sdk.DESTROY_ALL_CAMPAIGNS",
                "walkme.sdk.PROMOTION_DESTROYED",
                "walkme.sdk.PROMOTION_CALL_DISMISS"
        );
    }

    /**
     * A negative index counts as none, so -1 starts the walkthrough at its default step.
     */
    private boolean hasPendingStepIndex() {
        return pendingStepIndex != null && pendingStepIndex >= 0;
    }

    private void dismissLauncher() {
        if (launcherView != null) {
            launcherView.destroy();
            launcherView = null;
        }
    }

    private boolean hasPendingPromotion() {
        return pendingPromotionId != 0;
    }

    private boolean hasPendingWalkthrough() {
        return pendingWalkthrough != null;
    }

    /**
     * Despite the name, this presents the pending campaign and returns whether that succeeded. The
     * campaign is looked up by id, from AppDataStore instead when the bubble is showing, and is
     * given the stored time and source first. A failed lookup throws, which clears the pending id,
     * step index and drawing flag.
     */
    private boolean isPendingPromotionValid() {
        try {
            if (pendingPromotionId != 0) {
                WMPromotionObject promotion = PromotionManager2.getInstance().getPromotionById(pendingPromotionId);

                if (StateManager.getInstance().isShowingBubble()) {
                    promotion = AppDataStore.getInstance().findPromotionById(pendingPromotionId);
                }

                promotion.getPromotionEventsData().setTime(pendingTime);
                promotion.getPromotionEventsData().setSource(pendingSource);
                return presentCampaign(promotion, pendingTrigger);
            }
        } catch (Exception e) {
            AbbiLog.error("Error: " + e.getMessage());
            pendingPromotionId = 0;
            drawingPromotion = false;
            pendingStepIndex = null;
        }

        return false;
    }

    /**
     * Walks the static list in the order returned and presents the first campaign that is under
     * its caps and passes its filter. A busy presenter, reporting enabled, or a campaign already
     * being drawn stops the whole walk. A walkthrough that cannot start is skipped in favour of
     * the next entry.
     */
    private boolean tryPresentStaticCampaigns() {
        try {
            List<WMPromotionObject> sortedStaticPromotions = PromotionManager2.getInstance().getPromoData().getStaticPromotions();
            if (sortedStaticPromotions.isEmpty()) {
                return false;
            }

            int promotionsChecked = 0;
            while (promotionsChecked < sortedStaticPromotions.size()) {
                WMPromotionObject iMPromotion = sortedStaticPromotions.get(promotionsChecked);
                promotionsChecked += 1;

                boolean passedSessionCapCondition = isUnderSessionLimit(iMPromotion, PromotionRealtimeManager.getInstance().getCounters());
                if (!passedSessionCapCondition) {
                    AbbiLog.verbose("tryPresentingStaticCampaigns() skip mPromotion. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                    continue;
                }
                boolean areConditionsOK = PromotionEvaluator.getInstance().evalPromotionFilter2(iMPromotion.getPromotionId());
                if (!areConditionsOK) {
                    AbbiLog.debug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
                    continue;
                }

                boolean isKeyboardVisible = AppInspector.getInstance().isReportingEnabled();
                // Returning false here lets decide2 go on to try a dynamic campaign when no
                // regular presenter is showing.
                if (activePromotionView != null || isKeyboardVisible || drawingPromotion) {
                    AbbiLog.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || mIsKeyboardVisible = "
                            + isKeyboardVisible + " || mIsInProcessOfDrawingPromotion = " + drawingPromotion);
                    return false;
                }

                if (iMPromotion.isWalkthrough()) {
                    Tour tour = (Tour) iMPromotion;
                    boolean presented = false;

                    // The walkthrough is only tried if it has steps and findStartIndex finds a
                    // start step.
                    if (tour.getStepCount() > 0 && WalkthroughPlayer.findStartIndex(tour, false) != null) {
                        presented = startWalkthroughStep(tour);
                    }

                    if (presented) {
                        return true;
                    }

                } else {
                    // Set before presenting so that another static campaign cannot start until
                    // this one finishes or is dismissed. true is returned whatever presentCampaign
                    // reports.
                    drawingPromotion = true;
                    presentCampaign(iMPromotion, CampaignTrigger.TriggerType.STATIC);
                    return true;
                }
            }
        } catch (Exception e) {
            AbbiLog.error("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Keeps the launcher slot in step with promo data. With no launcher showing, it presents
     * either the pending promotion, when a live walkthrough exists, or the first launcher whose
     * filter passes, remembering its id. With a launcher showing and no live walkthrough, it
     * re-checks that id and dismisses the launcher once the filter fails. Exceptions are swallowed
     * silently.
     */
    private void refreshCampaigns() {
        try {
            List<WMPromotionObject> sortedStaticPromotions = PromotionManager2.getInstance().getPromoData().getLauncherPromotions();

            // With no launchers and no bubble there is nothing to show or dismiss.
            if (sortedStaticPromotions.isEmpty() && !StateManager.getInstance().isShowingBubble()) {
                return;
            }

            if (launcherView == null) {
                if (!hasLiveWalkthrough()) {
                    // If there are no pending beacon we will pick a mPromotion as a regular Shoutout.
                    int promotionsChecked = 0;
                    while (promotionsChecked < sortedStaticPromotions.size()) {
                        WMPromotionObject promotion = sortedStaticPromotions.get(promotionsChecked);
                        promotionsChecked += 1;

                        boolean areConditionsOK = PromotionEvaluator.getInstance().evalPromotionFilter2(promotion.getPromotionId());
                        if (areConditionsOK) {
                            lastStepPromotionId = promotion.getPromotionId();
                            presentCampaign(promotion, CampaignTrigger.TriggerType.STATIC);
                            return;
                        }

                    }
                    return;
                }
                // A live walkthrough means a pending promotion exists and the bubble is showing;
                // it is presented with the trigger type stored on it.
                WMPromotionObject promotion = PromotionManager2.getInstance().getPendingPromotion();
                presentCampaign(promotion, promotion.getPromotionEventsData().getTriggerType());
                return;
            } else {
                if (launcherView != null && !hasLiveWalkthrough()) {
                    boolean areConditionsOK = PromotionEvaluator.getInstance().evalPromotionFilter2(lastStepPromotionId);
                    if (areConditionsOK) {
                        return;
                    }

                    // Simulate mode is switched on before the launcher is removed.
                    PromotionManager2.getInstance().setSimulateMode(true);
                    dismissLauncher();
                    return;
                }
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only when a pending promotion exists and the bubble is showing.
     */
    private boolean hasLiveWalkthrough() {
        return PromotionManager2.getInstance().getPendingPromotion() != null && StateManager.getInstance().isShowingBubble();
    }

    private boolean isWalkthroughRunning() {
        return walkthroughSession != null;
    }

    /**
     * Queues a campaign for the next decide2 and clears the screen. For API triggers, a showing
     * non-walkthrough campaign is first logged as cancelled with flags -1. That must happen before
     * dismissCurrent, which nulls currentPromotion.
     */
    public void setPendingCampaign(long promotionId, CampaignTrigger.TriggerType trigger, long time, String source, Integer stepIndex) {
        pendingPromotionId = promotionId;
        pendingTrigger = trigger;
        pendingTime = time;
        pendingSource = source;
        pendingStepIndex = stepIndex;

        if (trigger == CampaignTrigger.TriggerType.TRIGGER_API) {
            if (currentPromotion != null && !currentPromotion.isWalkthrough()) {
                PromotionEventLogger.sendCtaClick(currentPromotion, -1, "abbi://cancel");
            }
        }

        dismissCurrent();
    }

    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
        this.campaignInfoListener = campaignInfoListener;
    }

    /**
     * Only attaches to the session running now; a walkthrough started later does not get this
     * listener.
     */
    public void addListener(WalkthroughPlayer.WalkthroughListener listener) {
        if (walkthroughSession != null) {
            walkthroughSession.addListener(listener);
        }
    }

    /**
     * Because of the walkthrough flag in sendImpression, only the first advance of a tour sends an
     * impression.
     */
    @Override
    public void onStepAdvanced(Tour tour) {
        sendImpression(tour);
    }

    @Override
    public void onStepReady(Tour tour, PromotionStep step) {

    }

    /**
     * With a found element, automated steps are tapped via playStepDelayed, web elements are
     * spotlighted after 300 ms on the main thread, and native views are spotlighted at once. The
     * step's impression count is bumped and logged. Without an element, only a step whose type is
     * 2 is logged and presented, and without a target.
     */
    @Override
    public void onStepTransition(final Tour tour, PromotionStep fromStep, final PromotionStep toStep, final ElementResult result) {
        if (result != null) {
            if (toStep.isAutomationEnabled()) {
                toStep.getPromotionEventsData().setLevel(CampaignTrigger.Level.AUTOMATE_STEP);
                playStepDelayed(tour, toStep, result);
            } else {
                if (result.isWebElement()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playStepFromCo(tour, result);
                        }
                    }, 300);
                } else {
                    if (result.getView() != null) {
                        playStep(tour, result);
                    } else {
                        AbbiLog.error("onMoveFromStepToStepWithElement(): failed to play step !!!");
                    }
                }
            }

            long counter = toStep.getPromotionEventsData().getImpressionCount();
            toStep.getPromotionEventsData().setImpressionCount(counter + 1);
            PromotionEventLogger.sendStepImpression(tour, toStep, fromStep);
        } else {
            // Other step types without an element get no presentation and no impression here.
            if (toStep.getStepType() == 2) {
                PromotionEventLogger.sendStepImpression(tour, toStep, fromStep);
                presentPromotion(tour);
            }
        }
    }

    @Override
    public void onStepText(final Tour tour, String url) {
        try {
            if (!StateManager.getInstance().isShowingBubble()) {
                if (!TextUtils.isEmpty(url)) {
                    handleCtaUrl(url, tour);
                } else {
                    runPostActions(tour);
                }
            }
        } catch (Exception ex) {
            AbbiLog.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
        PromotionEventLogger.sendPromotionClick(tour, "abbi://ok");
    }

    /**
     * After 500 ms on the calling thread's looper, runs each "post_action": SAFE_START follows its
     * CTA URL, and CLIENT_CALLBACK notifies the host listener. A walkthrough whose id matches the
     * running session then drops the session reference without stopping it. Failures are only
     * logged.
     */
    public void runPostActions(final WMPromotionObject promotion) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (promotion != null) {
                        for (int i = 0; i < promotion.getActions().size(); i++) {
                            PromotionAction action = (PromotionAction) promotion.getActions().get(i);
                            if (action.getType().equals("post_action")) {
                                long promotionId = promotion.getPromotionId();

                                if (action.getAction().equals("SAFE_START")) {
                                    String url = action.getCta();
                                    AbbiLog.info("Campaign %s has post action CTA %s", promotionId, url);
                                    handleCtaUrl(url, promotion);
                                } else if (action.getAction().equals("CLIENT_CALLBACK")) {
                                    if (campaignInfoListener != null) {
                                        notifyCampaignDismissed(promotion);
                                    }
                                }
                            }
                        }

                        if (promotion.isWalkthrough() && promotion.getPromotionId() == walkthroughSession.getPromotionId()) {
                            walkthroughSession = null;
                        }
                    }
                } catch (Exception ex) {
                    AbbiLog.error(ex.getMessage());
                }
            }
        }, 500);
    }

    /**
     * For a walkthrough with a running session, the current and previous steps are sent as their
     * positions in the tour; indexOf gives -1 for a step not in the list. Otherwise both keys are
     * null. The event is logged as a slide impression.
     */
    public void reportStepEvent(WMPromotionObject promotion, int slideEventType, int slideTransitionType, int slideTransitionDirection) {
        Integer currentKey = null;
        Integer previousKey = null;

        if (promotion.isWalkthrough()) {
            Tour tour = (Tour) promotion;
            if (walkthroughSession != null) {
                currentKey = tour.getSteps().indexOf(walkthroughSession.getCurrentStep());
                previousKey = tour.getSteps().indexOf(walkthroughSession.getPreviousStep());
            }
        }

        PromotionEventLogger.sendSlideImpression(promotion, currentKey, previousKey, slideEventType, slideTransitionType, slideTransitionDirection);
    }

    /**
     * Called by a presenter when the user leaves a campaign. It resets the drawing flag and widget
     * state, then PromotionClickHandler maps the flags and link to one of the four callbacks
     * below.
     */
    @Override
    public void onPromotionFinished(final WMPromotionObject promotion, String link, final long flags) {
        drawingPromotion = false;
        cleanWidgets(promotion);

        PromotionClickHandler.handleClick(flags, link, promotion, new PromotionClickHandler.ClickListener() {
            @Override
            public void onPreviousStep() {
                if (promotion.isWalkthrough()) {
                    try {
                        PromotionEventLogger.sendStepClick((Tour) promotion, walkthroughSession.getCurrentStep(), walkthroughSession.getPreviousStep(), 0);
                    } catch (Exception ex) {
                    }

                    if (activePromotionView != null) {
                        activePromotionView.destroy();
                        activePromotionView = null;
                    }

                    if (walkthroughSession != null) {
                        walkthroughSession.playPrevious();
                    }
                }
            }

            @Override
            public void onPromotionLink(String ctaLink) {
                try {
                    if (promotion.isWalkthrough()) {
                        PromotionEventLogger.sendStepClick((Tour) promotion, walkthroughSession.getCurrentStep(), walkthroughSession.getPreviousStep(), 0);
                    }
                } catch (Exception ex) {
                    AbbiLog.error("Failed to send Step Clk " + ex.getMessage());
                }

                PromotionEventLogger.sendCtaClick(promotion, flags, ctaLink);

                if (activePromotionView != null) {
                    activePromotionView.destroy();
                    activePromotionView = null;
                }
            }

            @Override
            public void onNextStep() {
                if (promotion.isWalkthrough()) {
                    try {
                        Tour tour = (Tour) promotion;
                        PromotionStep step = walkthroughSession.getCurrentStep();
                        boolean isClicked = step.getPromotionEventsData().isClicked();
                        PromotionEventLogger.sendStepClick(tour, step, walkthroughSession.getPreviousStep(), isClicked ? 1 : 0);
                    } catch (Exception ex) {
                    }

                    if (activePromotionView != null) {
                        activePromotionView.destroy();
                        activePromotionView = null;
                    }

                    if (walkthroughSession != null) {
                        walkthroughSession.advance();
                    }
                }
            }

            @Override
            public void onClickCompleted(String ctaResult) {
                try {
                    if (promotion.isWalkthrough()) {
                        PromotionEventLogger.sendStepClick((Tour) promotion, walkthroughSession.getCurrentStep(), walkthroughSession.getPreviousStep(), 0);
                    }
                } catch (Exception ex) {
                    AbbiLog.error("Failed to send Step Clk " + ex.getMessage());
                }
                if (launcherView != null) {
                    handleLauncherClose(ctaResult, promotion);
                }

                dismissCurrent();
                PromotionEventLogger.sendCtaClick(promotion, flags, ctaResult);

                if (!promotion.getPromotionEventsData().isPreview() && (ctaResult.equals("abbi://never") || ctaResult.equals("abbi://maybe"))) {
                    PromotionManager2.getInstance().getPromoData().markSeen(promotion.getPromotionId());
                }

                if (campaignInfoListener != null && promotion.isShoutout() && promotion.getActions() != null && !promotion.getActions().isEmpty()) {
                    for (PromotionAction action : promotion.getActions()) {
                        if (action.getAction().equals("CLIENT_CALLBACK")) {
                            notifyCampaignDismissed(promotion);
                        }
                    }
                }
            }
        });
    }

    /**
     * Campaign links and safe-start links both clear the current campaign before handing off,
     * passing this campaign's id as the source. A safe start always names the SWT type, whatever
     * this campaign's class is. Other URLs are ignored.
     */
    public void handleCtaUrl(String ctaUrl, WMPromotionObject promotion) {
        if (PromotionClickHandler.isPromotionLink(ctaUrl)) {
            dismissCurrent();
            PromotionClickHandler.handleLinkedPromotion(ctaUrl, CampaignTrigger.TriggerType.CONNECT_TO_CAMPAIGN,
                    promotion.getPromotionId(), promotion.getCls().getDisplayName());
        } else if (PromotionClickHandler.isSafeStartLink(ctaUrl)) {
            dismissCurrent();
            PromotionClickHandler.handlePendingPromotion(ctaUrl, CampaignTrigger.TriggerType.CONNECT_TO_CAMPAIGN,
                    promotion.getPromotionId(), CampaignTypes.CampaignType.SWT.getDisplayName());
        }
    }

    /**
     * Moves every event onto the worker queue, so handling runs off the caller's thread and never
     * overlaps with decide2.
     */
    @Override
    public void onBusEvent(final String key, Bundle userData) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                AbbiLog.debug("onBroadcastEvent() run() = called with key: %s", key);

                switch (key) {
                    case "walkme.sdk.UI_CHANGED":
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_UI_CHANGED");
                        break;

                    case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_WALKTHROUGH_CALL_DISMISS");
                        dismissCurrent();
                        break;

                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SAFE_START_URL_EXECUTED");
                        break;

                    case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION":
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_FINISHED_TRANSITION");
                        break;

                    case "walkme.sdk.DATA_FETCHED":
                        // Unblocks decide2; no decision is started here.
                        dataNotFetched = false;
                        break;

                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        // Clears both presenter slots. A running walkthrough replays its current
                        // step; otherwise promotion flags are reset. configChanged makes the next
                        // decide2 reapply promotions.
                        configChanged = true;

                        if (activePromotionView != null) {
                            activePromotionView.destroy();
                            activePromotionView = null;
                        }

                        dismissLauncher();

                        if (walkthroughSession != null) {
                            walkthroughSession.replayCurrentStep();
                        } else {
                            PromotionManager2.getInstance().resetFlags();
                        }
                        break;

                    // Lets the presenter handle the resume callback before it is destroyed, then
                    // clears the drawing flag and the launcher. The walkthrough session is kept.
                    case "walkme.sdk.ACTIVITY_PAUSED":
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_ACTIVITY_PAUSED");
                        if (activePromotionView != null) {
                            activePromotionView.onPromotionResumed();
                            if (activePromotionView != null) {
                                activePromotionView.destroy();
                            }
                            activePromotionView = null;
                            drawingPromotion = false;
                        }

                        dismissLauncher();
                        break;

                    case "walkme.sdk.DESTROY_ALL_CAMPAIGNS":
                        try {
                            // Waits 100 ms on the worker thread before tearing down; an
                            // interruption is ignored and teardown still happens.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (activePromotionView != null) {
                            activePromotionView.destroy();
                            activePromotionView = null;
                        }
                        dismissLauncher();
                        break;

                    case "walkme.sdk.PROMOTION_DESTROYED":
                        break;

                    case "walkme.sdk.PROMOTION_CALL_DISMISS":
                        if (activePromotionView != null) {
                            activePromotionView.destroy();
                            activePromotionView = null;
                        }
                        break;

                    default:
                        AbbiLog.debug("onBroadcastEvent() called with event: Events.DEFAULT");
                        decide2(PromotionRealtimeManager.getInstance().getCounters());
                        break;
                }
            }
        });
    }

    /**
     * A showing presenter is first cleared with dismissCurrent, which also stops any session, so a
     * new player can start. If no presenter is showing but a session is still running, nothing
     * starts and false is returned. A null index plays from the start, otherwise from the given
     * step.
     */
    public boolean startWalkthrough(Tour promotion, Integer stepIndex) {
        try {
            if (activePromotionView != null) {
                dismissCurrent();
            }
            if (walkthroughSession == null) {
                walkthroughSession = new WalkthroughPlayer(this);
                if (stepIndex == null) {
                    walkthroughSession.playWalkThrough2(promotion);
                } else {
                    walkthroughSession.playWalkThroughFrom(promotion, stepIndex);
                }
                currentPromotion = promotion;
                return true;
            }
        } catch (Exception ex) {
            AbbiLog.error(" failed to start at step : " + stepIndex + " with error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Records the trigger on the campaign, then starts walkthroughs through startWalkthroughStep.
     * A preview that fails to start retries from step 0. A launcher is stored as the pending
     * promotion; anything else is queued and becomes currentPromotion. Non-walkthroughs always
     * return true.
     */
    public boolean presentCampaign(WMPromotionObject promotion, CampaignTrigger.TriggerType trigger) {
        promotion.getPromotionEventsData().setTriggerType(trigger);

        if (promotion.isWalkthrough()) {
            boolean hasStartedSWT = startWalkthroughStep((Tour) promotion);
            if (!hasStartedSWT && promotion.getPromotionEventsData().isPreview()) {
                hasStartedSWT = startWalkthrough((Tour) promotion, 0);
            }
            return hasStartedSWT;
        }

        if (promotion.isLauncher()) {
            PromotionManager2.getInstance().setPendingPromotion(promotion);
        } else {
            PromotionManager2.getInstance().setQueuedPromotion(promotion);
            currentPromotion = promotion;
        }

        presentPromotion(promotion);
        return true;
    }

    /**
     * Queues a decision on the worker thread.
     */
    public void decideNow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                decide2(PromotionRealtimeManager.getInstance().getCounters());
            }
        });
    }

    @Override
    public void onStepShown(Tour promotion) {
        AbbiLog.info("WT onTryPlayingStep");
    }

    /**
     * Unless the bubble is showing, the campaign is cleared. The "DISMISS_602" click is logged in
     * both cases.
     */
    @Override
    public void onWalkthroughClosed(Tour tour) {
        if (!StateManager.getInstance().isShowingBubble()) {
            dismissCurrent();
        }
        PromotionEventLogger.sendPromotionClick(tour, "DISMISS_602");
    }

    /**
     * Same step keys as reportStepEvent, logged as a slide click instead of an impression.
     */
    public void reportStepOutcome(WMPromotionObject promotion, int slideEventType, int slideTransitionType, int slideTransitionDirection) {
        Integer currentKey = null;
        Integer previousKey = null;

        if (promotion.isWalkthrough()) {
            Tour tour = (Tour) promotion;
            if (walkthroughSession != null) {
                currentKey = tour.getSteps().indexOf(walkthroughSession.getCurrentStep());
                previousKey = tour.getSteps().indexOf(walkthroughSession.getPreviousStep());
            }
        }

        PromotionEventLogger.sendSlideClick(promotion, currentKey, previousKey, slideEventType, slideTransitionType, slideTransitionDirection);
    }

    @Override
    public void onWalkthroughEnd() {

    }

    /**
     * Removes the regular presenter but keeps the walkthrough, replaying its current step.
     */
    @Override
    public void onStopAll() {
        if (activePromotionView != null) {
            activePromotionView.destroy();
            activePromotionView = null;
        }

        if (walkthroughSession != null) {
            walkthroughSession.replayCurrentStep();
        }
    }

    public void onResume() {
    }

    /**
     * Clears the regular presenter, current campaign, drawing flag and walkthrough. The launcher
     * slot and any pending campaign are left as they are.
     */
    public void dismissCurrent() {
        if (activePromotionView != null) {
            activePromotionView.destroy();
            activePromotionView = null;
        }

        currentPromotion = null;
        drawingPromotion = false;

        if (walkthroughSession != null) {
            walkthroughSession.stop();
            walkthroughSession = null;
        }
    }

    /**
     * Only the pending walkthrough is dropped; pendingStepIndex and the pending campaign id stay
     * set.
     */
    public void clearPendingStep() {
        pendingWalkthrough = null;
    }

    /**
     * Moves a running walkthrough to its next step; without a session this does nothing.
     */
    public void resumeWalkthrough() {
        if (walkthroughSession != null) {
            walkthroughSession.advance();
        }
    }

    public WMPromotionObject getCurrentPromotion() {
        return currentPromotion;
    }

    /**
     * Reflects only the regular slot; a visible launcher is reported by isLauncherShowing.
     */
    public boolean isPromotionShowing() {
        return activePromotionView != null;
    }

    public boolean isLauncherShowing() {
        return launcherView != null;
    }
}
