/*
 * Builds JSON property sets for promotion, step and slide impressions and clicks, and hands them
 * to EventTracker. Step and slide methods add their own fields and then go through sendEvent,
 * which appends the shared promotion fields and picks trackEvent for promotion clicks and logEvent
 * for the rest. sendPromotionImpression and sendCtaClick go through addPromotionProperties, which
 * also adds user attributes and always uses trackEvent. The two promotion-click methods then call
 * updatePromotionEvents to update stored impressions, status and timestamps, and each non-private
 * method catches and logs its own exceptions.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.EventTracker.EventType;
import abbi.io.abbisdk.CampaignTrigger.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

public class PromotionEventLogger {

    /**
     * Maps the numeric step type 0 to 7 to the name sent as content_type, and any other value
     * gives an empty string.
     */
    private static String getContentTypeName(int type) {
        switch(type) {
            case 0:
                return "Spotlight";
            case 1:
                return "Balloon";
            case 2:
                return "popup-step";
            case 3:
                return "wait";
            case 4:
                return "wm-data";
            case 5:
                return "split";
            case 6:
                return "pending";
            case 7:
                return "connected";
        }
        return "";
    }

    /**
     * send Step impression.
     *
     * @param tour
     * @param currentStep
     * @param prevStep
     */
    static void sendStepImpression(Tour tour, PromotionStep currentStep, PromotionStep prevStep) {
        try {
            JSONObject stepImpressionProps = new JSONObject();
            // A step's uuid is used as its index when present. Otherwise its position in the
            // tour's step list is used, which is -1 if the step is not in the list.
            stepImpressionProps.put("step_idx", currentStep.getStepUuid() != null ? currentStep.getStepUuid().intValue():tour.getSteps().indexOf(currentStep));
            stepImpressionProps.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid().intValue():tour.getSteps().indexOf(prevStep));
            stepImpressionProps.put("content_type", getContentTypeName(currentStep.getStepType()));
            stepImpressionProps.put("play_reason", currentStep.getPromotionEventsData().getPlayReason());
            stepImpressionProps.put("play_count", currentStep.getPromotionEventsData().getPlayCount());
            // Tour is passed where WMPromotionObject is expected, so Tour is a subtype of it. Step
            // impressions go through logEvent.
            sendEvent(tour, stepImpressionProps, EventTracker.EventType.STEP_IMP);
        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * send Step click
     *
     * @param tour
     * @param currentStep
     * @param prevStep
     * @param clkReason
     */
    static void sendStepClick(Tour tour, PromotionStep currentStep, PromotionStep prevStep, int clkReason) {
        try {
            JSONObject params = new JSONObject();
            // Reads the last CTA and its id, which PromotionClickHandler.handleClick stores on the
            // promotion.
            params.put("clk_type", tour.getLastCta());
            params.put("cta_id", tour.getLastCtaId());
            params.put("step_idx", currentStep.getStepUuid() != null ? currentStep.getStepUuid().intValue():tour.getSteps().indexOf(currentStep));
            params.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid().intValue():tour.getSteps().indexOf(prevStep));
            params.put("clk_reason", clkReason);
            params.put("content_type", getContentTypeName(currentStep.getStepType()));
            params.put("play_reason", currentStep.getPromotionEventsData().getPlayReason());
            params.put("play_count", currentStep.getPromotionEventsData().getPlayCount());
            // STEP_CLK is not PROMO_CLK, so this event also goes through logEvent.
            sendEvent(tour, params, EventTracker.EventType.STEP_CLK);
        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * send Tour Click given a promotion
     *
     * @param tour
     * @param action
     */
    static void sendPromotionClick(Tour tour, String action) {
        try {
            JSONObject tourClickProps = new JSONObject();
            // User attributes are sent as a nested object under "__attributes__".
            Map<String, Object> userData = UserData.getInstance().getUserAttributes().asMap();
            tourClickProps.put("clk_type", action);
            tourClickProps.put("content_type", tour.getCls().getTypeName());
            tourClickProps.put("play_count", tour.getPromotionCount());
            tourClickProps.put("__attributes__", new JSONObject(userData));
            sendEvent(tour, tourClickProps, EventTracker.EventType.PROMO_CLK);
            // Unlike a step click, a promotion click also updates stored state and can remove the
            // promotion from PromotionManager2.
            updatePromotionEvents((WMPromotionObject) tour, action);

        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * send promotion impression
     *
     * @param promotion
     */

    static void sendPromotionImpression(WMPromotionObject promotion) {
        try {
            JSONObject tourImpressionProps = new JSONObject();
            // Impressions do not call updatePromotionEvents, so they leave stored status and
            // counts unchanged.
            addPromotionProperties(promotion, tourImpressionProps, EventTracker.EventType.PROMO_IMP);
        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * Send CTA click event.
     *
     * @param p
     * @param ctaId
     * @param clickType
     */
    static void sendCtaClick(WMPromotionObject p, long ctaId, String clickType) {
        try {
            JSONObject params = new JSONObject();
            params.put("clk_type", clickType);
            params.put("cta_id", ctaId);

            // The event is tracked first, and then stored state is updated with the clicked
            // action.
            addPromotionProperties(p, params, EventTracker.EventType.PROMO_CLK);
            updatePromotionEvents(p, clickType);
        } catch (Exception ex) {
            AbbiLog.logException(ex);
        }
    }

    /**
     * send Slide impression
     *
     * @param promotion
     * @param step
     * @param prevStep
     * @param subSequence
     */
    static void sendSlideImpression(WMPromotionObject promotion, Integer step, Integer prevStep, int subSequence, int prevSubSequence, int promotionCount) {
        try {
            // A null step becomes -1. Step indexes are sent only for walkthroughs, so other
            // promotions report sub-sequence ids alone.
            int safeStep = step != null ? step.intValue() : -1;
            int safePrevStep = prevStep != null ? prevStep.intValue() : -1;

            JSONObject slideImpressionProps = new JSONObject();
            if (promotion.isWalkthrough()) {
                slideImpressionProps.put("step_idx", safeStep);
                slideImpressionProps.put("prev_step_idx", safePrevStep);
            }
            slideImpressionProps.put("sub_sequence_id", subSequence);
            slideImpressionProps.put("prev_sub_sequence_id", prevSubSequence);
            slideImpressionProps.put("content_type", "slide");
            slideImpressionProps.put("play_count", promotionCount);

            sendEvent(promotion, slideImpressionProps, EventTracker.EventType.STEP_IMP);

        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * Update promotion statuses and display counts
     *
     * @param p
     * @param action
     */
    private static void updatePromotionEvents(WMPromotionObject p, String action) {
        try {
            if ((!p.getPromotionEventsData().isLinked() && !p.getPromotionEventsData().isConnected()) && !p.isLauncher()) {//normal flow
                long promotionId = p.getPromotionId();
                AbbiLog.debug("sendPromotionImp: increment display count for promotion id = %s", promotionId);
                if (!action.equals("abbi://maybe")) {
                    Storage.getInstance().recordImpression(promotionId);
                }
                PromotionRealtimeManager.getInstance().updateLastImpressionTimestamp2(promotionId, p.getTrigger());
                PromotionManager2.getInstance().deletePromotion(promotionId);
            }
            // update promotion status for regular, non-launcher campaigns
            if (!p.isLauncher() && !StateManager.getInstance().isShowingBubble() && (!p.getPromotionEventsData().isLinked() && !p.getPromotionEventsData().isConnected())) {
                // The action is passed to updatePromotionStatus only under the same normal-flow
                // test and only when no bubble is showing.
                long promotionId = p.getPromotionId();
                Storage.getInstance().updatePromotionStatus(promotionId, action);
            } else {
                AbbiLog.debug("Don't updateEventPromotions (maybe,ok...)");
            }
        } catch (Exception ex) {
            AbbiLog.error("Click type Event update FAILED , err %s", ex.getLocalizedMessage());
        }
    }

    /**
     * Add promotion properties and user attributes, then track the event
     *
     * @param p
     */
    private static void addPromotionProperties(WMPromotionObject p, JSONObject properties, EventType eventType) {
        try {
            Map<String, Object> userData = UserData.getInstance().getUserAttributes().asMap();

            properties.put("promotion_id", p.getPromotionId());
            properties.put("trigger", p.getPromotionEventsData().getTrigger());
            if (p.getPromotionEventsData().isLinked() || p.getPromotionEventsData().isConnected()) {
                // API-triggered promotions report the API id, and all others report the triggering
                // campaign id as a string.
                properties.put("triggering_campaign_id", p.getPromotionEventsData().getTriggerType() == TriggerType.TRIGGER_API ? p.getPromotionEventsData().getTriggeringApiId() : Long.toString(p.getPromotionEventsData().getTriggeringCampaignId()));
                properties.put("triggering_campaign_type", p.getPromotionEventsData().getTriggeringCampaignType());
            }
            properties.put("content_type", p.getCls().getTypeName());
            properties.put("play_count", p.getPromotionCount());
            properties.put("promotion_revision_id", p.getPromotionRevisionId());
            properties.put("sequence_id", p.getPromotionEventsData().getSequenceId());
            properties.put("__attributes__", new JSONObject(userData));
            // Always uses trackEvent here, unlike sendEvent, which uses it only for PROMO_CLK.
            EventTracker.getInstance().trackEvent(eventType, properties);
        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    static void sendSlideClick(WMPromotionObject promotion, Integer step, Integer prevStep, int subSequence, int prevSubSequence, int promotionCount) {
        try {
            int safeStep = step != null ? step.intValue() : -1;
            int safePrevStep = prevStep != null ? prevStep.intValue() : -1;

            JSONObject slideClickProps = new JSONObject();
            if (promotion.isWalkthrough()) {
                slideClickProps.put("step_idx", safeStep);
                slideClickProps.put("prev_step_idx", safePrevStep);
            }
            slideClickProps.put("sub_sequence_id", subSequence);
            slideClickProps.put("prev_sub_sequence_id", prevSubSequence);
            slideClickProps.put("clk_type", "abbi://SlideChanged");
            slideClickProps.put("content_type", "slide");
            slideClickProps.put("play_count", promotionCount);

            sendEvent(promotion, slideClickProps, EventTracker.EventType.STEP_CLK);

        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }

    /**
     * Appends the shared promotion fields to the given object in place, and serves every event
     * kind despite the parameter name. Unlike addPromotionProperties it adds no content_type,
     * play_count or user attributes, so callers set those themselves.
     */
    private static void sendEvent(WMPromotionObject p, JSONObject slideImpressionProps, EventType eventType) {
        try {
            slideImpressionProps.put("promotion_id", p.getPromotionId());
            slideImpressionProps.put("trigger", p.getPromotionEventsData().getTrigger());
            if (p.getPromotionEventsData().isLinked() || p.getPromotionEventsData().isConnected()) {
                slideImpressionProps.put("triggering_campaign_id", p.getPromotionEventsData().getTriggerType() == TriggerType.TRIGGER_API ? p.getPromotionEventsData().getTriggeringApiId() : Long.toString(p.getPromotionEventsData().getTriggeringCampaignId()));
                slideImpressionProps.put("triggering_campaign_type", p.getPromotionEventsData().getTriggeringCampaignType());
            }
            slideImpressionProps.put("promotion_revision_id", p.getPromotionRevisionId());
            slideImpressionProps.put("sequence_id", p.getPromotionEventsData().getSequenceId());
            // Promotion clicks use trackEvent, and every other event type uses logEvent.
            if (eventType == EventType.PROMO_CLK) {
                EventTracker.getInstance().trackEvent(eventType, slideImpressionProps);
            } else {
                EventTracker.getInstance().logEvent(eventType, slideImpressionProps);
            }
        } catch (Exception e) {
            AbbiLog.logException(e);
        }
    }
}
