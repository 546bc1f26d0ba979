/*
 * Builds a tour promotion from JSON by parsing its steps into an ordered list and, in SWT mode,
 * also into a map keyed by step uuid. It registers the tour's filter elements with the
 * highlighter, and serializes the tour back to JSON in two shapes. Most delegate methods go
 * through getCurrentStep, which reads currentStepIndex as a uuid key in SWT mode and as a list
 * position otherwise. Callers supply the spotlight target through setTarget. The visibility checks
 * compare on-screen coordinates of the target with the anchor and scroll containers.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.core.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tour extends WMPromotionObject {

    /**
     * Holds every parsed step in JSON order, including those also indexed in stepsById, so
     * list-based members such as getStepCount and clearEditedSteps reach all steps.
     */
    private List<PromotionStep> steps = new ArrayList<>();
    /**
     * Filled only in SWT mode and only for steps with a non-null uuid; a later step with the same
     * uuid replaces the earlier entry here, while both stay in the list.
     */
    private HashMap<Integer, PromotionStep> stepsById = new HashMap<>();
    private Integer initialStepId;
    private SpotlightTarget target;
    /**
     * In SWT mode this is a uuid key into stepsById, otherwise a position in steps; getCurrentStep
     * applies whichever reading fits.
     */
    private int currentStepIndex;
    private ViewGroup anchorView;
    private ViewGroup scrollView;
    private int scrollOffset;
    private boolean navigationMenu;
    private boolean scrollable;
    @SuppressWarnings("FieldCanBeLocal")
    private Class navViewClass;
    @SuppressWarnings("FieldCanBeLocal")
    private Class navMenuViewClass;
    private int stepDelay;
    private boolean animated;
    private JSONObject stepsFilter;
    private JSONObject startPoint;
    private Animation2 animation;
    private JSONObject context;

    public Tour(JSONObject from, int tourCount) {
        super(from);
        JSONArray stepsJson = from.optJSONArray("steps");
        if (stepsJson != null && stepsJson.length() != 0) {
            int count = stepsJson.length();
            for (int index = 0; index < count; index++) {
                try {
                    // Each step receives the tour count and this promotion's id; a malformed
                    // element is logged and skipped, so later steps still load but their list
                    // positions shift down by one.
                    PromotionStep step = new PromotionStep(stepsJson.getJSONObject(index), tourCount , getPromotionId());
                    steps.add(step);
                    if (step.getStepUuid() != null && isSWT()) {
                        stepsById.put(step.getStepUuid(), step);
                    }
                } catch (JSONException e) {
                    AbbiLog.error("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }
        // optInt yields 0 when the key is missing or not numeric, so an SWT tour without it starts
        // at uuid 0, and initialStepId is never null after this line.
        initialStepId = from.optInt("initial_step_id");
        if (isSWT()) {
            currentStepIndex = initialStepId;
        }
        // Runs only when a target is already available here; otherwise the four derived fields
        // keep their defaults, false and 0.
        if (getTarget() != null) {
            navigationMenu = isNavigationMenuTarget();
            scrollable = detectScrollable();
            // Both values come from the current step's element description, so if getCurrentStep
            // returns null this throws out of the constructor.
            stepDelay = getCurrentStep().getElement().getDescription().getViewPositionInList();
            animated = getCurrentStep().getElement().getDescription().hasListIndex();
        }
        stepsFilter = from.optJSONObject("steps_filter");
        // The same elements object is registered once per filter, steps_filter here and
        // start_point below; an absent filter skips only its own call.
        applyElements(from.optJSONObject("elements"), stepsFilter);
        startPoint = from.optJSONObject("start_point");
        applyElements(from.optJSONObject("elements"), startPoint);
        try {
            // A parsing failure is logged and leaves animation null, so getAnimation can return
            // null even when the key exists.
            JSONObject animJson = from.optJSONObject("animation");
            animation = animJson != null ? new Animation2(animJson) : null;
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        context = from.optJSONObject("context");
    }

    /**
     * Any exception during class resolution or the view search is treated as "not a navigation
     * menu".
     */
    private boolean isNavigationMenuTarget() {
        try {
            Class navigationViewClass = getNavigationViewClass();
            Class navMenuViewClass = getNavMenuViewClass();
            //noinspection unchecked
            return ViewUtils.findViewOfType(getTarget().getView(), new Class[]{navMenuViewClass, navigationViewClass}) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when a ScrollView or NestedScrollView is found from the target view, or when the target
     * view is itself a WebView.
     */
    private boolean detectScrollable() {
        View view = getTarget().getView();
        return ViewUtils.findViewOfType(view, new Class[]{ScrollView.class, NestedScrollView.class}) != null
                || (view instanceof WebView);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private int[] getScrollViewLocation() {
        // Without a scroll view the result stays {0, 0}.
        final int[] parent = new int[2];
        final ViewGroup parentView = getScrollView();
        if (parentView != null) {
            parentView.getLocationOnScreen(parent);
            AbbiLog.error("Current location of scroll view on screen: x: " + parent[0] + " y: " + parent[1]);
        }
        return parent;
    }

    private Class getNavigationViewClass() {
        if (navViewClass == null) {
            try {
                // Resolved once and cached; on failure TextView is cached instead, so the
                // reflective lookup is not retried.
                navViewClass = Class.forName("com.google.android.material.navigation.NavigationView");
            } catch (Exception e) {
                AbbiLog.error("Couldn't find AppBarLayout class. error: %s", e.getMessage());
                navViewClass = TextView.class;
            }
        }
        return navViewClass;
    }

    private Class getNavMenuViewClass() {
        if (navMenuViewClass == null) {
            try {
                navMenuViewClass = Class.forName("com.google.android.material.internal.NavigationMenuView");
            } catch (Exception e) {
                AbbiLog.error("Couldn't find AppBarLayout class. error: %s", e.getMessage());
                navMenuViewClass = TextView.class;
            }
        }
        return navMenuViewClass;
    }

    /**
     * Each filter value is turned into element identifiers by extractInteractedElements, and all
     * of them are registered together against pjEl; because registration follows the loop, an
     * exception during the loop means nothing is registered for that call.
     */
    private void applyElements(JSONObject pjEl, JSONObject filter) {
        if (pjEl != null && filter != null) {
            List<String> combinedEl = new ArrayList<>();
            try {
                for (Iterator<String> jsonKeys = filter.keys(); jsonKeys.hasNext();) {
                    String key = jsonKeys.next();
                    combinedEl.addAll(
                            ActivityHelper.extractInteractedElements(
                                    filter.optString(key)
                            )
                    );
                }
                ElementHighlighter.getInstance().registerElements(combinedEl, pjEl, 0);
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }
    }

    /**
     * Starts from the base object's JSON and adds steps as an array with version 1; on an
     * exception the partly built object is still returned.
     */
    private JSONObject buildStepsJson() {
        JSONObject result = new JSONObject();
        try {
            result = super.toJson();

            if (isSWT() && stepsById != null) {
                JSONArray tempArray = new JSONArray();

                // HashMap iteration order applies, so SWT steps are written in no defined order,
                // neither by uuid nor by source position.
                for (Map.Entry<Integer, PromotionStep> step : stepsById.entrySet()) {
                    // The same empty style is rewritten on each pass, so an empty style appears
                    // exactly when there is at least one step.
                    result.put("style", new JSONObject());
                    tempArray.put(step.getValue().toJson());
                }
                result.put("steps", tempArray);
                result.put("version", 1);

                if (initialStepId != null) {
                    result.put("initial_step_id", initialStepId);
                }
            } else if (steps != null) {
                JSONArray tempArray = new JSONArray();
                for (int i = 0; i < steps.size(); i++) {
                    result.put("style", new JSONObject());
                    tempArray.put(steps.get(i).toJson());
                }
                result.put("steps", tempArray);
                result.put("version", 1);
            }
        } catch (Exception e) {
            AbbiLog.error("JSONException: " + e.getMessage());
        }

        return result;
    }

    public PromotionStep getStep(int index) {
        return steps.get(index);
    }

    public PromotionStep getStepById(Integer stepId) {
        return stepsById.get(stepId);
    }

    /**
     * Returns the base JSON, replaced by the array-shaped form from buildStepsJson whenever either
     * step collection exists.
     */
    public JSONObject toJsonFull() {
        JSONObject result = new JSONObject();
        try {
            result = super.toJson();
            if (steps != null || stepsById != null) {
                result = buildStepsJson();
            }

        } catch (Exception e) {
            AbbiLog.error("JSONException: " + e.getMessage());
        }

        return result;
    }

    public void applySettings(ElementDescription element) {
        getCurrentStep().getElement().setDescription(element);
    }

    public void setTarget(SpotlightTarget type) {
        target = type;
    }

    public void setNavigationMenu(boolean navigationMenu) {
        this.navigationMenu = navigationMenu;
    }

    public boolean isTargetVisibleOnScroll(int[] targetLocation,
                                           int offset,
                                           int[] parentLocation,
                                           int bottom) {
        // Example: offset 100, target y 250, parent y 50 gives 100 - 250 = -150 <= 0, so the first
        // condition holds; with bottom 800 the second holds as well.
        boolean firstCondition = offset - targetLocation[1] <= 0 || offset - parentLocation[1] < targetLocation[1];
        boolean secondCondition = bottom > targetLocation[1];
        boolean result = false;
        //Check if TARGET_VIEW upper coordinates in PARENT_VIEWs area
        if (firstCondition && secondCondition){
            result = true;
            ViewGroup scrollParent = getScrollView();
            // When a scroll view exists, the target's top must also lie above the scroll view's
            // bottom edge; e.g. scroll view at y 80 with height 400 gives 480, so target y 250
            // passes and y 500 fails.
            if (scrollParent != null) {
                int[] scrollViewLocation = getScrollViewLocation();
                int sum = scrollViewLocation[1] + scrollParent.getHeight();
                boolean scroll = urlTextBelow(targetLocation, sum);
                if (scroll == true) {
                    result = scroll;
                } else result = false;

            }
        }
        AbbiLog.error("TargetView: is targetView visible: " + result);
        return result;
    }

    // True when the target's top edge lies above the given bottom edge
    private static boolean urlTextBelow(int[] targetLocation, int bottomEdge) {
        return targetLocation[1] < bottomEdge;
    }

    public boolean isTargetVisible(int[] targetLocation,
                                   int[] anchorLocation,
                                   int[] scrollViewLocation,
                                   int bottom) {


        //Check if TARGET_VIEW upper coordinates in PARENT_VIEWs area
        boolean firstCondition = anchorLocation[1] - targetLocation[1] <= 0 || anchorLocation[1] - scrollViewLocation[1] < targetLocation[1];
        // Example: anchor y 0, target y 300 and bottom 900 pass the first two conditions; with an
        // anchor height of 200 the third fails because 200 + 0 is not greater than 300.
        boolean secondCondition = bottom > targetLocation[1];
        // An absent anchor view does not restrict the result; otherwise the target's top must be
        // above the anchor's bottom edge.
        boolean thirdCondition = getAnchorView() == null || getAnchorView().getHeight() + anchorLocation[1] > targetLocation[1];
        boolean result = false;

        if (firstCondition && secondCondition){
            result = thirdCondition;
        }

        AbbiLog.debug("TargetView: is targetView visible: " + result);
        return result;
    }


    public void setCurrentStepIndex(int index) {
        currentStepIndex = index;
    }

    //region Step delegate methods
    public boolean isCurrentStepEnabled() {
        try {
            // A null step, null element or any other exception counts as disabled.
            return getCurrentStep().getElement().isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public PromotionStep getCurrentStep() {
        // In SWT mode a missing uuid yields null; otherwise an index outside the list throws
        // IndexOutOfBoundsException.
        return isSWT() ? stepsById.get(currentStepIndex) : steps.get(currentStepIndex);
    }
    //endregion

    public int[] getTargetSize() {
        int[] result = {
                getTarget().getView().getWidth(),
                getTarget().getView().getHeight()
        };
        AbbiLog.debug("Current target view size: width" + result[0] + " height: " + result[1]);
        return result;
    }

    public int[] getAnchorLocation() {
        int[] location = new int[2];
        if (getAnchorView() != null) {
            getAnchorView().getLocationOnScreen(location);
        }
        return location;
    }

    public int getEditedStepCount() {
        // Counts steps whose isActive2 is true, walking the map in SWT mode and the list
        // otherwise, so SWT steps without a uuid are not counted.
        int modif = 0;
        if (isSWT() && stepsById != null) {

            for (Map.Entry<Integer, PromotionStep> stepById : stepsById.entrySet()) {
                if (stepById.getValue().isActive2()) {
                    AbbiLog.debug("step " + stepById.getKey() + " was edited");
                    modif++;
                }
            }
        } else if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).isActive2()) {
                    AbbiLog.debug("step " + i + " was edited");
                    modif++;
                }
            }
        }

        return modif;
    }

    public void clearEditedSteps() {

        // Walks only the list, but the constructor put the same step objects into both
        // collections, so SWT steps are cleared as well.
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).isActive2()) {
                    steps.get(i).clearCapture();
                    AbbiLog.debug("step " + i + " clear edit");
                }
            }
        }
    }



    //region Getters and setters

    public List<PromotionStep> getSteps() {
        return steps;
    }

    public int getStepCount() {
        // Counts the list, which also includes SWT steps that have no uuid.
        return steps.size();
    }

    public HashMap<Integer, PromotionStep> getStepsById() {
        return stepsById;
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public SpotlightTarget getTarget() {
        return target;
    }

    public ElementDescription getCurrentElementDescription() {
        return getCurrentStep().getElement().getDescription();
    }

    public boolean isNavigationMenu() {
        return navigationMenu;
    }

    public ViewGroup getAnchorView() {
        return anchorView;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public ViewGroup getScrollView() {
        return scrollView;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public boolean isAnimated() {
        return animated;
    }

    public int getStepDelay() {
        return stepDelay;
    }

    public JSONObject getStepsFilter() {
        return stepsFilter;
    }

    public JSONObject getStartPoint() {
        return startPoint;
    }

    public Animation2 getAnimation(){
        return animation;
    }

    public JSONObject getContextJson(){
        return context;
    }

    public Integer getInitialStepId() {
        return initialStepId;
    }

    //endregion

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // Shapes steps as an object keyed by string indices, each wrapping the step under the
            // same key, e.g. {"steps":{"0":{"0":{...}},"1":{"1":{...}}}}; for SWT tours the
            // indices follow map iteration order.
            result = super.toJson();
            if (isSWT() && stepsById != null) {
                JSONObject tempArray = new JSONObject();
                int i = 0;

                for (Map.Entry<Integer, PromotionStep> stringPromotionStepEntry : stepsById.entrySet()) {
                    JSONObject stepjsonArray = new JSONObject();
                    stepjsonArray.put(String.valueOf(i), stringPromotionStepEntry.getValue().toJson());
                    tempArray.put(String.valueOf(i++), stepjsonArray);
                }
                result.put("steps", tempArray);

            } else if (steps != null) {
                JSONObject tempArray = new JSONObject();
                for (int i = 0; i < steps.size(); i++) {
                    JSONObject stepjsonArray = new JSONObject();
                    stepjsonArray.put(String.valueOf(i), steps.get(i).toJson());
                    tempArray.put(String.valueOf(i), stepjsonArray);
                }
                result.put("steps", tempArray);
            }


            // Written in both modes, unlike buildStepsJson, which adds it only for SWT tours.
            result.put("initial_step_id", initialStepId);

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return result;
    }
}
