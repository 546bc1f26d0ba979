package abbi.io.abbisdk;

import abbi.io.abbisdk.CampaignTrigger.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

public class PromotionClickHandler {

    /**
     * Handle the clicked action
     *
     * @param clickType clicked link
     */
    public static void handleClick(long ctaId, String clickType, WMPromotionObject p, @NonNull ClickListener listener) {
        // Clicks are not recorded while a bubble is showing.
        if (!StateManager.getInstance().isShowingBubble())
            CtaManager.getInstance().markTriggered(p.getPromotionId(), clickType);

        try {
            // Clears any queued promotion before dispatch, and stores the CTA on the promotion so
            // later events that read getLastCta report it.
            PromotionManager2.getInstance().setQueuedPromotion(null);
            long promotionId = p.getPromotionId();
            p.setLastCta(clickType);
            p.setLastCtaId(ctaId);
            // Branch order matters because the first matching prefix wins. Branches that return
            // early (promotion, slides, steps, none, no match) skip onClickCompleted, while
            // settings, safe start, submit, close, custom and URL fall through to it.
            if (isSettingsLink(clickType)) {
                Intent goToSettings = new Intent();
                goToSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                goToSettings.addCategory(Intent.CATEGORY_DEFAULT);
                // Opens this app's system details screen, using "package:" plus the package name
                // as the data URI.
                goToSettings.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
                AppInspector.getInstance().getCurrentActivity().startActivityForResult(goToSettings, 0);

            } else if (isPromotionLink(clickType)) {
                // Launcher promotions keep the LAUNCHER trigger type so their events can be told
                // apart from plain linked ones.
                TriggerType triggerType = p.isLauncher() ? TriggerType.LAUNCHER : TriggerType.LINKED_PROMOTION;
                listener.onPromotionLink(clickType);
                PromotionClickHandler.handleLinkedPromotion(clickType, triggerType, promotionId, p.getCls().getTypeName());
                return;

            } else if (isNextSlideLink(clickType)) {
                Bundle bundle = new Bundle();
                bundle.putString("Slide", "Next");
                EventBus2.getInstance().post("walkme.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
                return;

            } else if (isPreviousSlideLink(clickType)) {
                Bundle bundle = new Bundle();
                bundle.putString("Slide", "Previous");
                EventBus2.getInstance().post("walkme.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
                return;

            } else if (isSafeStartLink(clickType)) {
                PromotionClickHandler.handlePendingPromotion(clickType, TriggerType.SAFE_START, promotionId, p.getCls().getTypeName());

            } else if (isStepPrevLink(clickType)) {
                listener.onPreviousStep();
                return;

            } else if (isStepLink(clickType)) {
                listener.onNextStep();
                return;

            } else if (isSubmitLink(clickType)) {
                //pass

            } else if (isCloseLink(clickType)) {
                KeyboardVisibilityListener.hideKeyboardInCurrentActivity();

            } else if (isNoneLink(clickType)) {//do nothing//
                return;

            } else if (isCustomLink(clickType)) {
                handleCustomLink(clickType);

            } else if (Uri.parse(clickType.toLowerCase()) != null){
                openUrl(clickType, null);

            } else {
                return;
            }

            listener.onClickCompleted(clickType);

        } catch (Exception e) {
            AbbiLog.error("Could not process clk. error: %s", e.getMessage());
        }
    }


    public static void handleLinkedPromotion(String clickAction, TriggerType triggerType, long currentPromotionId, String clsType) {
        if (StateManager.getInstance().isActiveState()) {//prevent navigation to other promotion in edit state
            AbbiLog.debug("Do not handle linked promotion in edit state");
            return;
        }
        try {
            String[] promotionIdArr = clickAction.split("promotion/");
            if (promotionIdArr.length > 1) {
                long linkedId = Long.valueOf(promotionIdArr[1]);
                WMPromotionObject promotion = PromotionManager2.getInstance().getPromotionById(linkedId);
                if (StateManager.getInstance().isShowingBubble()) {
                    promotion = AppDataStore.getInstance().findPromotionById(linkedId);
                }
                if (promotion == null) {
                    AbbiLog.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickAction);
                    return;
                }
                AbbiLog.info("Campaign %s was linked from campaign %s", linkedId, currentPromotionId);
                // Tags the linked promotion with the campaign that linked to it and raises its
                // sequence id by one, so its events carry the chain.
                promotion.getPromotionEventsData().setTriggeringCampaignId(currentPromotionId);
                promotion.getPromotionEventsData().setTriggeringCampaignType(clsType);
                promotion.getPromotionEventsData().setSequenceId(promotion.getPromotionEventsData().getSequenceId() + 1);
                KeyboardVisibilityListener.hideKeyboardInCurrentActivity();
                CampaignManager campaignManager = CampaignManager.getInstance();
                // The current campaign is dismissed before the linked one is presented, and the
                // reset flag is cleared between the two.
                campaignManager.dismissCurrent();
                PromotionManager2.getInstance().setResetFlag(false);
                campaignManager.presentCampaign(promotion, triggerType);
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.toString());
        }
    }


    /**
     * Open the URL in a suitable app; market links fall back to the Play Store web page.
     *
     * @param url url to open
     * @param packageName package to restrict the intent to, or null
     */
    private static void openUrl(String url, String packageName) {
        // An empty or null url is ignored. A non-empty packageName restricts the intent, and the
        // custom-link path passes "" to mean no restriction.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (packageName != null && !packageName.isEmpty()) {
                intent.setPackage(packageName); // restrict the intent to the given package
            }
            ABBI.getApp().startActivity(intent);
        } catch (ActivityNotFoundException ex) {// should try market or browser
            AbbiLog.debug("ActivityNotFoundException. message: %s. stacktrace: %s", ex.getMessage(), ex.getStackTrace());
            if (url.startsWith("market://")) {
                if (url.startsWith("market://details")) {
                    url = url.replace("market://", "http://play.google.com/store/apps/");
                }
                if (url.startsWith("market://search")) {
                    url = url.replace("market://", "http://play.google.com/store/");
                }
                // open the url in his default browser instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                // The fallback intent has no package restriction, so any app that views the web
                // link may take it.
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ABBI.getApp().startActivity(intent);
            }
        }
    }

    /**
     * is promotion link
     *
     * @param clickAction
     */
    public static boolean isPromotionLink(String clickAction) {
        return clickAction.startsWith("abbi://promotion");
    }


    /**
     * Handle safe start action: open its deep link and set the pending campaign
     *
     * @param clickAction
     */
    public static void handlePendingPromotion(String clickAction, TriggerType triggerType, long currentPromotionId, String clsType) {
        // DeepLinkData parses the link. Without a promotion id nothing happens, not even the bus
        // event.
        try {
            DeepLinkData deepLinkData = new DeepLinkData(clickAction);

            if (deepLinkData.getPromotionId() == null) return;

            // The bus event is posted before the URL is opened and before the pending campaign is
            // set.
            EventBus2.getInstance().post("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);

            if (!TextUtils.isEmpty(deepLinkData.getUrl())) {
                openUrl(deepLinkData.getUrl(), deepLinkData.getPackageName());
            }
            AbbiLog.info("Campaign %s was linked from campaign %s with deep link %s", deepLinkData.getPromotionId(), currentPromotionId,
                    deepLinkData.getUrl());

            // The target campaign is only made pending here, with the step index from the link,
            // rather than presented.
            CampaignManager.getInstance().setPendingCampaign(Long.valueOf(deepLinkData.getPromotionId()), triggerType, currentPromotionId,
                    clsType, deepLinkData.getStepIndex());

        } catch (Exception e) {
            AbbiLog.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * is safe start link
     *
     * @param clickAction
     */
    public static boolean isSafeStartLink(String clickAction) {
        return clickAction.startsWith("abbi://safestart");
    }

    /**
     * is next slide link
     *
     * @param clickAction
     */
    static boolean isNextSlideLink(String clickAction) {
        return clickAction.startsWith("abbi://nextSlide");
    }

    /**
     * is previous slide link
     *
     * @param clickAction
     */
    static boolean isPreviousSlideLink(String clickAction) {
        return clickAction.startsWith("abbi://previousSlide");
    }

    /**
     * is custom link
     *
     * @param clickAction
     */
    static boolean isCustomLink(String clickAction) {
        return clickAction.startsWith("abbi://custom");
    }

    /**
     * Handle custom link
     *
     * @param clickAction
     */
    static void handleCustomLink(String clickAction) {
        // The text after "custom/" is decoded as a Base64-encoded JSON object holding a "url" and
        // optional package settings.
        try {
            String[] jsonString = clickAction.split("custom/");
            if (jsonString.length > 1) {
                String event = jsonString[1];

                JSONObject customLinkObject = ActivityHelper.decodeBase64Json(event);
                // Stays empty, meaning no package restriction, unless ctaInternalPackageEnabled is
                // true. In that case ctaInternalPackage is used, falling back to this app's
                // package when it is absent or empty.
                String packageName = "";

                if (customLinkObject.optBoolean("ctaInternalPackageEnabled", false)) {
                    packageName = customLinkObject.optString("ctaInternalPackage", ABBI.getApp().getPackageName());
                    if (packageName.isEmpty())
                        packageName = ABBI.getApp().getPackageName();
                }
                openUrl(customLinkObject.optString("url"), packageName);
            }
        } catch (Exception e) {
            AbbiLog.error("Error: %s", e.getMessage());
        }
    }

    private static boolean isNoneLink(String clickAction) {
        return clickAction.startsWith("abbi://none");
    }

    private static boolean isCloseLink(String clickAction) {
        return clickAction.startsWith("abbi://close");
    }

    private static boolean isSettingsLink(String clickAction) {
        return (clickAction.startsWith("abbi://settings"));
    }

    private static boolean isStepPrevLink(String clickAction) {
        return (clickAction.startsWith("abbi://wt/step/prev"));
    }

    private static boolean isStepLink(String clickAction) {
        return (clickAction.startsWith("abbi://wt/step"));
    }

    private static boolean isSubmitLink(String clickAction) {
        return (clickAction.startsWith("abbi://submit"));
    }

    /**
     * Callbacks from handleClick to its caller. onPromotionLink fires before the linked promotion
     * is presented, and onNextStep and onPreviousStep take the place of the completion call for
     * step links. onClickCompleted runs only for actions that reach the end of the dispatch chain.
     */
    public interface ClickListener {
        void onPromotionLink(String clickAction);

        void onNextStep();

        void onPreviousStep();

        void onClickCompleted(String clickAction);
    }


}
