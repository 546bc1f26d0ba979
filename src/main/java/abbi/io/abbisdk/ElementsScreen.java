/*
 * Collects captured elements into a list split between those on the current screen and those
 * elsewhere, then opens the promotions activity to show it. The constructor first marks screen
 * items active when the tracker reports them on screen and stores them as tour steps, then
 * converts and checks each feature element. Each check lowers the shared pendingCount and appends
 * the element to the on-screen or out-of-screen list. The check that brings the count to zero
 * builds the combined list with two header rows, stores it and launches the activity. Bus events
 * then replace this screen with a recapture, element view or default power-mode screen.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ElementsScreen extends WalkMeBaseFragment {
    // number of elements whose on-screen check has not finished yet
    private int pendingCount;
    /**
     * Any failure here is only logged, so a throw during screen conversion also skips all element
     * processing.
     */
    public ElementsScreen(SdkSession sdk, List<FeatureElement> allElements, List<DataItem> dynamicElements) {

        super(sdk);
        try {
            List<ScreenItem>  screenItems = ScreenItem.convertScreens(dynamicElements);
            applyElementStates(screenItems);
            List<ScreenElementItem>  elementItems = ScreenItem.convertElements(allElements);
            initElements(elementItems);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }
    /**
     * An element counts as on screen when the tracker reports its description's screen name.
     * Visible descriptors are searched asynchronously, and the rest are located synchronously.
     * Every branch, including the catch, lowers pendingCount and appends the element to one list,
     * so the branch that reaches zero builds the list.
     */
    private synchronized void processElement(final ScreenElementItem element, final List<ScreenElementItem> onScreenItems, final List<ScreenElementItem> outOfScreenItems, final List<ScreenElementItem> allItems) {
        try {
            // A null element or description throws here, so the catch files that element under
            // other screen elements.
            if (EventTracker.getInstance().isOnScreen(element.getElement().getDescription().getScreenName())) {
                FeatureElement elementDescriptor = element.getElement();
                if (elementDescriptor != null && elementDescriptor.getDescription() != null && elementDescriptor.getDescription().isVisible()) {
                    ElementFinder.findAsync(elementDescriptor, false, new ElementFinder.Callback() {
                        @Override
                        public void onResult(ElementResult findResult) {
                            // A null result still lists the element under the current screen, only
                            // without marking it active.
                            if (findResult != null) {
                                if (findResult.isFound()) {
                                    element.setActive(true);
                                }
                                // With three elements the count goes 3, 2, 1, 0, and only the
                                // third completion calls buildAndShowList.
                                pendingCount = pendingCount - 1;
                                onScreenItems.add(element);
                                if (pendingCount == 0) {
                                    buildAndShowList(allItems, onScreenItems, outOfScreenItems);
                                }
                            } else {
                                pendingCount = pendingCount - 1;
                                onScreenItems.add(element);
                                if (pendingCount == 0) {
                                    buildAndShowList(allItems, onScreenItems, outOfScreenItems);
                                }
                            }
                        }
                    });
                }
                else {
                    // Non-visible descriptors are looked up directly in the current activity, and
                    // the result is available before the count is lowered.
                    ElementResult findResult = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), element.getElement(), false, true);
                    if (findResult != null && findResult.isFound()) {
                        element.setActive(true);
                    }
                    pendingCount = pendingCount - 1;
                    onScreenItems.add(element);
                    if (pendingCount == 0) {
                        buildAndShowList(allItems, onScreenItems, outOfScreenItems);
                    }
                }
            } else {
                pendingCount = pendingCount - 1;
                outOfScreenItems.add(element);
                if (pendingCount == 0) {
                    buildAndShowList(allItems, onScreenItems, outOfScreenItems);
                }
            }
        } catch (Exception e) {
            // Counting the failed element keeps the total able to reach zero, so the list is still
            // shown.
            AbbiLog.error(e.getMessage());
            pendingCount = pendingCount - 1;
            outOfScreenItems.add(element);
            if (pendingCount == 0) {
                buildAndShowList(allItems, onScreenItems, outOfScreenItems);
            }
        }

    }
    /**
     * The whole list is stored as tour steps, inactive entries included. A null list leaves the
     * store untouched.
     */
    private void applyElementStates(List<ScreenItem> screensList) {
        if(screensList != null) {
            for (int i = 0; i < screensList.size(); i++) {
                String viewType = screensList.get(i).getType();
                if (EventTracker.getInstance().isOnScreen(viewType)) {
                    screensList.get(i).setActive(true);
                }
            }
            AppDataStore.getInstance().setTourSteps(screensList);
        }
    }
    /**
     * allItems is the same list the elements were read from. It is cleared and refilled as header,
     * on-screen items, header, out-of-screen items. With two on-screen elements and one elsewhere,
     * it ends with five rows. Both headers carry id "-1" and no element.
     */
    private void buildAndShowList(List<ScreenElementItem> allItems, List<ScreenElementItem> onScreenItems, List<ScreenElementItem> outOfScreenItems) {
        ScreenElementItem onScreenHeader = new ScreenElementItem(null);
        allItems.clear();
        onScreenHeader.setId("-1");
        onScreenHeader.setTitle("Current screen elements");
        allItems.add(onScreenHeader);
        allItems.addAll(onScreenItems);
        ScreenElementItem outScreenHeader = new ScreenElementItem(null);
        outScreenHeader.setId("-1");
        outScreenHeader.setTitle("Other screen elements");
        allItems.add(outScreenHeader);
        allItems.addAll(outOfScreenItems);
        AppDataStore.getInstance().setFlows(allItems);
        openPromotionsActivity();
    }
    /**
     * The pending count is set to the full size before any check starts. Without that, an early
     * synchronous completion could reach zero before later elements were counted.
     */
    private void initElements(final List<ScreenElementItem> allItems) {
        if (allItems != null) {
            try {
                final List<ScreenElementItem> onScreenItems = new LinkedList<>();
                final List<ScreenElementItem> outOfScreenItems = new LinkedList<>();
                int count = allItems.size();
                this.pendingCount = allItems.size();
                if (pendingCount != 0) {
                    for (int i = 0; i < count; i++) {
                        final ScreenElementItem element = allItems.get(i);
                        processElement(element, onScreenItems, outOfScreenItems, allItems);
                    }
                } else {
                    // An empty element list still opens the activity, showing only the two
                    // headers.
                    buildAndShowList(allItems, onScreenItems, outOfScreenItems);
                }
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }
    }
    /**
     * Uses the current activity as the context for the launch.
     */
    private void openPromotionsActivity() {
        Context context = AppInspector.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 5);
        context.startActivity(intent);
    }
    @Override
    public void register() {
        // The screen joins the event bus and sends the default bubble state only when a promotion
        // manager exists.
        super.register();
        if (getPromotionManager() != null) {
            sdk.getEventBus().register(this);
            sendMessage(BubbleStateFactory.createDefault());
        }
    }
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public void onBusEvent(String type, Bundle data) {
        super.onBusEvent(type, data);
        try {
            switch (type) {
                // The chosen screen string from the bundle is handed to a new
                // SaveCapturePresenter, which replaces this screen.
                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN": {
                    String promotedUrl = data.getString("screen");
                    SaveCapturePresenter savePresenter = new SaveCapturePresenter(sdk, promotedUrl, null, 4, null, null);
                    pushScreen(savePresenter);
                    break;
                }
                // A failure to log the close action is caught separately, so the return to
                // PowerModeScreen still happens.
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try{
                        JSONObject metaData = new JSONObject();
                        metaData.put("action", "close_captured_items");
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, metaData);
                    }
                    catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                    WalkMeBaseFragment defaultState = new PowerModeScreen(sdk);
                    pushScreen(defaultState);
                    break;
                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":
                    try{
                        JSONObject metaData = new JSONObject();
                        metaData.put("action", "view_element");
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, metaData);
                    }
                    catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                    // The element id from the bundle selects which element the new view controller
                    // shows.
                    String eleId = data.getString("element");
                    WalkMeBaseFragment  elementViewController = new ElementViewController(sdk, eleId);
                    pushScreen(elementViewController);
                    break;
            }
        } catch (Exception e) {
            // A null type or data bundle ends up here and is only logged, with no screen change.
            AbbiLog.error(e.getMessage());
        }
    }
    @Override
    public void unregister() {
        // Only delegates to the base class.
        super.unregister();
    }
}
