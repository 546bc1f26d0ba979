/*
 * Builds one step of a walkthrough promotion from server JSON, or clones an existing step around
 * an element captured at runtime, and writes it back out through toJson. The JSON constructor
 * reads the plain fields first. It then parses components and canvas groups, or converts legacy
 * widgets into that same model, infers a missing step type, and chooses either a single next step
 * id or a keyed next-step map. Components point into the canvas map by canvas id, so the lookup
 * helpers walk components in list order and read widgets or style from the matching canvas group.
 * Status, automation settings and step type can still change after construction through the
 * setters.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionStep extends WMPromotionObject {
    private String filterView;
    private String viewId;
    /**
     * Canvas groups keyed by canvas id; each Component's getCanvasId indexes into this map, and
     * legacy steps only ever use keys 0 and 1.
     */
    private HashMap<Integer, WidgetGroup> canvas;
    private List<Component> components;
    private String groupId;
    private String validation;
    private String backcoverCta;
    private boolean hasTooltip;
    private boolean highlight;
    private boolean hasScroll = false;

    /**
     * StepElements keyed by the numeric value of their JSON keys; getElement and toJson pick the
     * entry whose key equals elementId.
     */
    private HashMap<Long, StepElement> elements;

    /**
     * Once this is 2 or 3, setStatus leaves it unchanged and only clearCapture resets it to 0.
     */
    private int status;
    /**
     * Key into elements; left at its default 0 by the cloning constructor, which matches the
     * single entry that constructor stores under 0L.
     */
    private long elementId;
    private WalkthroughElement captureData;
    private String text;
    private String stepDisplayText;
    private Integer stepUuid;
    private Integer nextStepId; // relevant for steps with single next step
    private HashMap<String, Integer> nextStepMap; // for steps with multiple response optional showing different next step
    private SdkSettings automation;
    /**
     * Read by the type predicates: 0 or 1 overlay, 2 modal, 3 slide, 4 banner, 6 survey; 5
     * switches next-step handling to nextStepMap, and -1 marks a step the JSON gave no type.
     */
    private int stepType;
    private String filterId;
    private JSONArray stepActions;
    private Animation2 animation;
    private boolean orientationSpecific;

    private String connectedCampaign;
    private String connectedCls;

    /**
     * Filled lazily by getCampaignRule from connectedCampaign.
     */
    private PromotionResolver.ResolvedPromotion campaignRule;

    public String getText() {
        return text;
    }

    public Animation2 getAnimation() {
        return animation;
    }

    public JSONArray getStepActions() {
        return stepActions;
    }

    public Integer getStepUuid () {
        return stepUuid;
    }

    public HashMap<String, Integer> getNextStepMap() {
        return nextStepMap;
    }

    public Integer getNextStepId () {
        return nextStepId;
    }

    /**
     * A version at or above 1.0 selects the components/canvas format and lower values the legacy
     * widget format; a promotionId of 0 leaves the id as the superclass set it. Element entries
     * that are not JSON objects are logged and skipped.
     */
    public PromotionStep (JSONObject content, int version, long promotionId) {
        super(content);

        elements = new HashMap<>();
        JSONObject elementsData = content.optJSONObject("elements");
        if (elementsData != null && elementsData.length() != 0)
        {
            Iterator keys = elementsData.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                try {
                    elements.put(Long.valueOf(key), new StepElement(elementsData.getJSONObject(key), key));
                } catch (JSONException e) {
                    AbbiLog.error("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }

        // Must be read before parseLegacyWidgets runs, since that method uses it as the id of the
        // mask and promotion components it creates.
        elementId = content.optLong("elementid");

        filterView = content.optString("filter_view");
        viewId = content.optString("view_id");
        groupId = content.optString("group_id");
        validation = content.optString("validation");
        highlight = content.optBoolean("is_highlight", false);
        // These default to null rather than "", so toJson writes them back only when the source
        // had them.
        filterId = content.optString("filter_id", null);
        stepType = content.optInt("stepType", -1); // legacy steps will be set as -1
        stepActions = content.optJSONArray("step_actions");
        orientationSpecific = content.optBoolean("orientation_specific", false);
        connectedCampaign = content.optString("connected_campaign", null);
        stepDisplayText = content.optString("stepDisplayText", null);
        connectedCls = content.optString("connectedCls", null);
        startPointSegmentId = content.optInt("startPointSegmentId", -1);
        startPointRepresentative = content.optString("startPointRepresentativeString", null);

        // An absent or empty "text" falls back to "segmentDisplayName", which is also the key
        // toJson writes text under.
        if (content.optString("text").equals("")) {
            text = content.optString("segmentDisplayName");
        } else {
            text = content.optString("text");
        }

        JSONObject automationData = content.optJSONObject("automation");
        automation = automationData != null ? new SdkSettings(automationData) : null;

        // Set before parsing because parseCanvas and parseLegacyWidgets pass getPromotionId() into
        // the widget groups and widgets they build.
        if (promotionId != 0)
        {
            this.mPromotionId = promotionId;
        }
        if (version >= 1.0) {
            parseComponents(content);
            parseCanvas(content);
        } else {
            parseLegacyWidgets(content);
        }

        // steps without a type: 1 when there is a tooltip, else 0
        if (stepType == -1 && elements.size() > 0) {
            stepType = this.hasTooltip ? 1 : 0;
        }

        stepUuid = content.optInt("step_uuid");
        // Type 5 steps fill the map and leave nextStepId null; every other type reads one id, and
        // the -1 default becomes null so toJson writes no next step.
        if (stepType == 5) {
            nextStepMap = new HashMap<>();
            parseNextStepMap(content);
        } else {
            nextStepId = content.optInt("next_step_id", -1);
            if (nextStepId == -1) {
                nextStepId = null;
            }
        }

        // A failing animation parse is logged and leaves animation null.
        try {
            JSONObject animationContent = content.optJSONObject("animation");
            animation = (animationContent != null) ? new Animation2(animationContent) : null;
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Clones buildStep around a captured element: data supplies position, action and description
     * for the single StepElement, and text replaces the first text widget. With sourceType 1 the
     * widgets keep their translatable fields and text, and the start-point segment is copied
     * instead.
     */
    public PromotionStep(PromotionStep buildStep, WalkthroughElement data, String text, int sourceType)
    {
        mCls = buildStep.getCls();
        mTrigger = buildStep.getTrigger();
        // Taken from the view current at clone time, not from buildStep.
        filterView = EventTracker.getInstance().getCurrentView();
        viewId = buildStep.getViewId();

        // The canvas is copied group by group, so clearing fields and replacing text below do not
        // touch buildStep's groups; components, by contrast, is the very list object buildStep
        // holds.
        canvas = copyCanvas(buildStep.getCanvas());
        if(sourceType!=1) {
            notifyWidgets(canvas);
        }
        components=buildStep.getComponents();
        groupId = buildStep.getGroupId();
        validation = buildStep.getValidation();
        mCap = buildStep.getCap();
        hasTooltip = buildStep.isTooltip();
        highlight = buildStep.isHighlight();
        captureData = data;
        status = buildStep.getStatus();

        StepElement elem = new StepElement(buildStep.getElement());
        elem.setCapturePosition(data.getPosition());
        elem.setAction(data.getAction());
        elem.setDescription(new ElementDescription(data.getElement()));

        // Must follow the assignments of canvas and components, since findTextWidget reads both
        // through the getters.
        ContentElement element = findTextWidget();
        if (element != null && sourceType!=1)
            element.setText(text);
        if(sourceType==1) {
            startPointSegmentId=buildStep.startPointSegmentId;
            startPointRepresentative=buildStep.startPointRepresentative;
        }
        // Stored under key 0 while elementId keeps its default 0, so getElement and toJson both
        // return elem.
        elements=new HashMap<>();
        elements.put(0L,elem);
        stepType = buildStep.getStepType();

        // Copied only when buildStep's isAutomationEnabled is true, which also needs AppInspector
        // enabled; otherwise automation stays null. The settings are rebuilt from buildStep's
        // getters into a new JSON object.
        if (buildStep.isAutomationEnabled() == true) {
            try {
                JSONObject autoObj = new JSONObject();
                autoObj.put("enabled", true);
                autoObj.put("delay", buildStep.getAutomationDelay());
                autoObj.put("paused", buildStep.isAutomationPaused());
                autoObj.put("tap_effect", buildStep.isTapEffectEnabled());
                automation = new SdkSettings(autoObj);
            }
            catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }

        stepUuid = buildStep.getStepUuid();
        nextStepId = buildStep.getNextStepId();
        // Copied into a new HashMap so later edits to either step's map do not show in the other.
        nextStepMap = buildStep.getNextStepMap() != null ? new HashMap<>(buildStep.getNextStepMap()) : null;

    }

    /**
     * Searches only tooltip and promotion components, in list order, and within each the widgets
     * of its canvas group in order; returns the first "text" widget with non-empty text, or null
     * when none matches.
     */
    private ContentElement findTextWidget() {
        for (Component comp : getComponents()) {
            if (comp.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP
                || comp.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION){
                int canvasId= comp.getCanvasId();
                for(ContentElement element : getCanvas().get(canvasId).getWidgets()){
                    if(element.getType().equals("text")&&!TextUtils.isEmpty((element.getText())))
                        return element;
                }
            }
        }
        return null;
    }

    /**
     * Groups with a null widget list are skipped; every widget of every other group is cleared.
     */
    private void notifyWidgets(HashMap<Integer, WidgetGroup> canvas){
        for (Map.Entry<Integer, WidgetGroup> entry : canvas.entrySet()) {
            if(entry.getValue().getWidgets()==null)
            {
                continue;
            }
            for(int i=0;i<entry.getValue().getWidgets().size();i++){
                entry.getValue().getWidgets().get(i).clearTranslatableFields();
            }
        }
    }

    /**
     * nextStepMap must already exist. Values that are -1 or cannot be read as an int are stored as
     * null under their key, e.g. {"yes":7,"no":"x"} gives yes→7 and no→null. A missing
     * "next_step_map" leaves the map empty, and any exception is logged.
     */
    private void parseNextStepMap(JSONObject content) {
        try {
            JSONObject map = content.optJSONObject("next_step_map");
            if (map == null) {
                return;
            }

            Iterator<String> iter = map.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                int val = map.optInt(key, -1);
                nextStepMap.put(key, val != -1 ? val : null);
            }
        } catch (Exception e) {
            AbbiLog.error("failed tp parse Next Step Map " + e.getMessage());
        }
    }

    /**
     * Keys are kept and each group is rebuilt through the WidgetGroup copy constructor.
     */
    private HashMap<Integer, WidgetGroup> copyCanvas(HashMap<Integer, WidgetGroup> source){
        HashMap<Integer, WidgetGroup> result = new HashMap<>();
        for (Map.Entry<Integer, WidgetGroup> entry : source.entrySet()) {
            result.put(entry.getKey(), new WidgetGroup(entry.getValue()));
        }
        return result;
    }

    /**
     * components is reset to an empty list first, so it is non-null even without "components".
     * Scroll components are hidden here, which keeps them out of getStyle until made visible, and
     * a component that fails to parse is logged and skipped.
     */
    private void parseComponents(JSONObject content) {
        components = new ArrayList<Component>();

        JSONObject comps = content.optJSONObject("components");
        if (comps == null || comps.length() == 0) return;
        Iterator keys = comps.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            try {
                Component component = new Component(comps.getJSONObject(key));
                if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                    hasTooltip = true;
                } else if (component.getType() == Component.ComponentType.COMPONENT_TYPE_SCROLL){
                    hasScroll = true;
                    component.setVisible(false);
                }
                components.add(component);
            } catch (JSONException e) {
                AbbiLog.error("Can't add component object from JSON - " + e.getMessage());
            }
        }
    }

    /**
     * canvas is always a non-null map, empty when "canvas" is missing. Keys are sorted with the
     * ViewUtils comparator so groups are built in that order, each receiving the promotion id and
     * its numeric key.
     */
    private void parseCanvas(JSONObject content) {
        canvas = new HashMap<Integer, WidgetGroup>();
        JSONObject canvasJs = content.optJSONObject("canvas");
        if (canvasJs == null || canvasJs.length() == 0) return;
        ArrayList<String> list = new ArrayList<String>();
        Iterator keys = canvasJs.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            if(key!=null) {
                list.add(key);
            }
        }
        Collections.sort(list, ViewUtils.getKeyComparator());
        for (String key : list) {
            try {
                WidgetGroup widget = new WidgetGroup(canvasJs.getJSONObject(key),getPromotionId(), Integer.parseInt(key));
                canvas.put(Integer.valueOf(key), widget);
            } catch (JSONException e) {
                AbbiLog.error("Can't add canvas object from JSON - " + e.getMessage());
            }
        }
    }

    /**
     * Converts a legacy layout: all widgets go into one group owned by a promotion component. When
     * the style enables a backcover, canvas 0 holds a mask or backcover group and the widgets move
     * to canvas 1. Example: an enabled style whose first widget has type "mask" yields components
     * [MASK, PROMOTION] with canvas {0: mask style group, 1: widget group}; a disabled style
     * yields [PROMOTION] with {0: widget group}. Any exception is logged and keeps whatever was
     * built so far.
     */
    private void parseLegacyWidgets(JSONObject content) {
        try {
            components = new ArrayList<Component>();
            canvas = new HashMap<Integer, WidgetGroup>();

            JSONObject style = content.optJSONObject("style");
            List<ContentElement> widgets = new ArrayList<ContentElement>();

            JSONObject wdgs = content.optJSONObject("widgets");
            if (wdgs != null && wdgs.length() != 0)
            {
                    ArrayList<String> list = new ArrayList<String>();
                    Iterator keys = wdgs.keys();
                    while(keys.hasNext()) {
                        String key = (String) keys.next();
                        if(key!=null) {
                            list.add(key);
                        }
                    }
                    Collections.sort(list, ViewUtils.getKeyComparator());
                    for (String key : list) {
                        try {
                            // A widget that fails to build is logged and left out.
                            widgets.add(WidgetFactory.create(wdgs.getJSONObject(key), this.getPromotionId()));
                        } catch (Exception e) {
                            AbbiLog.error("Can't add widget object from JSON - " + e.getMessage());
                        }
                    }
            }

            // Only the first widget after sorting is checked for being a mask.
            ContentElement widget = widgets.isEmpty() ? null : widgets.get(0);
            ViewStyle backcover = ComponentStyleFactory.parse(style);
            WidgetGroup maskG = null;
            if (backcover.isEnabled()) {
                // Add mask component
                long id = 0;
                Component comp;
                JSONObject stleTmp;
                if (widget != null && widget.getType().equals("mask")) {
                    id = this.elementId;
                    comp = new Component(id, Component.ComponentType.COMPONENT_TYPE_MASK, 0, false);
                    stleTmp = widget.getStyle();
                } else {
                    // Without a leading mask widget, a backcover component with id 0 and an empty
                    // style is used.
                    comp = new Component(id, Component.ComponentType.COMPONENT_TYPE_BACKCOVER, 0, false);
                    stleTmp = new JSONObject();
                }
                maskG = new WidgetGroup(stleTmp, null, 0);
                components.add(comp);
                canvas.put(0, maskG);
            }
            // Points at canvas 1 when a mask or backcover group already took canvas 0.
            Component comp = new Component(this.elementId, Component.ComponentType.COMPONENT_TYPE_PROMOTION, maskG == null ? 0 : 1, false);
            WidgetGroup widgetGroup = new WidgetGroup(style, widgets, 0);
            components.add(comp);
            canvas.put(maskG == null ? 0 : 1, widgetGroup);

            backcoverCta = content.optString("backcover_cta");
        } catch (Exception e) {
            AbbiLog.error("Parse to new model failed with exception: " + e.getMessage());
        }
    }

    /**
     * The same two types the constructor infers for steps without a type.
     */
    public boolean isOverlayStep() {
        return stepType == 0 || stepType == 1;
    }

    /**
     * False whenever AppInspector is disabled, even if the settings say enabled.
     */
    public boolean isAutomationEnabled() {
        return automation != null && automation.getEnabled() && AppInspector.getInstance().isEnabled();
    }

    /**
     * Checking isAutomationEnabled first also guarantees automation is non-null before it is read.
     */
    public boolean isAutomationPaused() {
        return isAutomationEnabled() == false ? false : automation.getPaused();
    }

    public boolean isTapEffectEnabled() {
        return isAutomationEnabled() == false ? false : automation.getTapEffect();
    }

    /**
     * Does not depend on the enabled flag; 0 when there are no settings.
     */
    public int getAutomationDelay() {
        return automation != null ? automation.getDelay() : 0;
    }

    /**
     * Returns text when non-empty, else the first non-empty text widget of a tooltip or promotion
     * component, else ""; any exception during the search is logged and also yields "".
     */
    public String getDisplayText() {
        try {
            if (!TextUtils.isEmpty(getText())) {
                return getText();
            }

            for (Component comp : getComponents()) {
                if (comp.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP
                    || comp.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION){
                    int canvasId= comp.getCanvasId();
                    for(ContentElement element : getCanvas().get(canvasId).getWidgets()){
                        if(element.getType().equals("text") && !TextUtils.isEmpty(element.getText())) {
                            return element.getText();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return "";
    }

    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    /**
     * Resolved on the first call when a campaign is connected and then cached; a null result is
     * not cached, so later calls resolve again. Null without a connected campaign.
     */
    public PromotionResolver.ResolvedPromotion getCampaignRule() {
        if (campaignRule == null && connectedCampaign != null) {
            campaignRule = PromotionResolver.resolve(connectedCampaign);
        }

        return campaignRule;
    }

    private Integer startPointSegmentId;

    /**
     * The JSON constructor stores -1 when the key is absent, so -1 means no start point.
     */
    public boolean hasStartPointSegment() {
        return startPointSegmentId != null && startPointSegmentId > -1;
    }

    /**
     * Statuses 2 and 3 are final for this setter; clearCapture is the only way back to 0.
     */
    public void setStatus(int status) {
        if(this.status != 2 && this.status !=3) {
            this.status = status;
        }
    }

    /**
     * Has no effect when the step has no automation settings.
     */
    public void setAutomationPaused(boolean enabled) {
        try {
            if (automation != null) {
                automation.setPaused(enabled);
            }
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public void setStepType(int stepType) {
        this.stepType = stepType;
    }

    /**
     * Creates empty settings when missing, so enabling works on a step parsed without
     * "automation"; isAutomationEnabled still also requires AppInspector.
     */
    public void setAutomationEnabled(boolean enabled) {
        try {
            if (automation == null) {
                automation = new SdkSettings(new JSONObject());
            }
            automation.setEnabled(enabled);
        }
        catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public boolean isActive2() {
        return status != 0;
    }

    /**
     * Resets status to 0 even when it is 2 or 3, which setStatus would refuse.
     */
    public void clearCapture() {
        captureData = null;
        status = 0;
    }

    /**
     * Returns the widgets of the first promotion or tooltip component in list order, ignoring
     * visibility, or null when there is none.
     */
    public List<ContentElement> getTooltipWidgets() {
        for(Component comp:components){
            if(comp.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION){
                return canvas.get(comp.getCanvasId()).getWidgets();
            }
            else if(comp.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP){
                return canvas.get(comp.getCanvasId()).getWidgets();
            }
        }
        return null;
    }

    /**
     * Takes the first visible promotion, tooltip or scroll component; scroll components start
     * hidden, so they count only after being made visible. Null when none qualifies.
     */
    public JSONObject getStyle() {
        int canvasId = -1;
        for(Component comp:components){
            if( (comp.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION
                    || comp.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP
                    || comp.getType() == Component.ComponentType.COMPONENT_TYPE_SCROLL)
                    && comp.isVisible()){
                canvasId = comp.getCanvasId();
                break;
            }
        }
        return canvasId != -1 ? canvas.get(canvasId).getStyle() : null;
    }

    /**
     * Null when the map is empty or has no entry keyed by elementId.
     */
    public StepElement getElement(){
        return elements.isEmpty() ? null : elements.get(elementId);
    }

    public String getFilterView() {
        return filterView;
    }

    public String getViewId() {
        return viewId;
    }

    public HashMap<Integer, WidgetGroup> getCanvas() {
        return canvas;
    }

    public List<Component> getComponents() {
        return components;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValidation() {
        return validation;
    }

    public boolean isTooltip() {
        return hasTooltip;
    }

    public boolean isScroll() {
        return hasScroll;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public int getStatus() {
        return status;
    }

    public String getBackcoverCta() {
        return backcoverCta;
    }

    public int getStepType() {
        return stepType;
    }

    public String getFilterId() {
        return filterId;
    }

    public boolean isSlideStep() {
        return stepType == 3;
    }

    public boolean isModalStep(){
        return stepType == 2;
    }

    public boolean isBannerStep(){
        return stepType == 4;
    }

    public boolean isSurveyStep() {
        return stepType == 6;
    }


    /**
     * Starts from the superclass JSON and adds step fields; type 0, showEdit false and
     * promotion_id 0 are always written. Any exception is logged and the object is returned as
     * filled so far, e.g. a non-numeric viewId stops at view_id.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result=super.toJson();
            if (!TextUtils.isEmpty(viewId)) {
                result.put("view_id", Integer.valueOf(viewId));
            }
            if (elements != null && elements.get(elementId) != null) {
                result.put("elementid", elements.get(elementId).getId());
            }
            result.put("type", 0);
            result.put("showEdit",false);
            if (canvas != null && canvas.entrySet().iterator().hasNext()) {
                WidgetGroup target = null;
                // Keeps the last group, in map iteration order, whose style has both non-empty
                // width and height; a group lacking either leaves the earlier choice in place.
                for (Map.Entry<Integer, WidgetGroup> entry : canvas.entrySet()) {
                    target = entry.getValue().getStyle() == null ||
                            TextUtils.isEmpty(entry.getValue().getStyle().optString("width")) ||
                            TextUtils.isEmpty(entry.getValue().getStyle().optString("height")) ? target : entry.getValue();
                }
                if (target != null) {
                    result.put("width", target.getStyle().optString("width"));
                    result.put("height", target.getStyle().optString("height"));
                }
            }
            result.put("promotion_id", 0);
            result.put("stepType", stepType);
            result.put("is_highlight", highlight);
            if (filterView != null) {
                result.put("filter_view", filterView);
            }
            if (filterId != null) {
                result.put("filter_id",filterId);
            }
            if (text != null) {
                result.put("segmentDisplayName", text);
            }

            if (elements != null && elements.get(elementId) != null) {
                JSONObject element = new JSONObject();
                // Keyed by the element's own id rather than by its key in the elements map.
                element.put(elements.get(elementId).getId(),  elements.get(elementId).toJson());
                result.put("elements", element);
            }
            if(stepActions != null){
                result.put("step_actions",stepActions);
            }
            if (components != null) {
                JSONObject components2 = new JSONObject();
                // Components are renumbered "0" to "n-1" by list position.
                for (int i=0;i<components.size();i++) {
                    components2.put(String.valueOf(i),components.get(i).toJson());
                }
                result.put("components", components2);
            }

            if(canvas!=null){
                JSONObject canvas2 = new JSONObject();
                for (Map.Entry<Integer, WidgetGroup> entry : canvas.entrySet()) {
                    WidgetGroup item = entry.getValue();
                    canvas2.put(String.valueOf(entry.getKey()),item.toJson());
                }
                result.put("canvas", canvas2);
            }

            if (captureData != null) {
                JSONObject capture = captureData.toJson();
                result.put("capture_data", capture);
            }

            if (automation != null) {
                result.put("automation", automation.toJson());
            }

            result.put("step_uuid", stepUuid);

            // A single next id takes precedence; the map is written only when that id is null, as
            // for type 5 steps.
            if (nextStepId != null) { // single next step
                result.put("next_step_id", nextStepId);
            } else if (nextStepMap != null) { // multiple next steps with condition
                JSONObject obj = new JSONObject();
                Iterator<Map.Entry<String, Integer>> it = nextStepMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Integer> pair = it.next();
                    obj.put(pair.getKey(), pair.getValue());
                }
                result.put("next_step_map", obj);
            }

            if (connectedCampaign != null) {
                result.put("connected_campaign", connectedCampaign);
            }

            if (stepDisplayText != null) {
                result.put("stepDisplayText", stepDisplayText);
            }

            if (connectedCls != null) {
                result.put("connectedCls", connectedCls);
            }

            // -1 is not written, so parsing the output again yields -1 through the default.
            if (startPointSegmentId != null && startPointSegmentId > -1) {
                result.put("startPointSegmentId", startPointSegmentId);
            }

            if (startPointRepresentative != null) {
                result.put("startPointRepresentativeString", startPointRepresentative);
            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return result;
    }

    private String startPointRepresentative;

    /**
     * Delegates to getElement.
     */
    public StepElement getTarget() {
        return getElement();
    }

    // steps without a scroll component don't scroll their element into view
    public boolean isVisibilityIgnored() {
        return !hasScroll;
    }

    /**
     * Returns the widgets of all canvas groups in one new list, not the StepElements map; empty
     * when canvas is null, and groups with a null widget list are skipped.
     */
    public List<ContentElement> getElements() {
        List<ContentElement> all = new ArrayList<>();
        if (canvas != null) {
            for (WidgetGroup group : canvas.values()) {
                if (group.getWidgets() != null) all.addAll(group.getWidgets());
            }
        }
        return all;
    }

    /**
     * Same test as hasStartPointSegment.
     */
    public boolean isEntryPoint() {
        return hasStartPointSegment();
    }

    public boolean isOrientationSpecific() {
        return orientationSpecific;
    }

    // a popup step needs nothing on screen: it is played once, at once
    public boolean isSingleShot() {
        return isModalStep();
    }

    /**
     * Returns the connected campaign string.
     */
    public String getMessage() {
        return connectedCampaign;
    }

    /**
     * Returns filterView, which cloned steps take from the current view.
     */
    public String getScreenName() {
        return filterView;
    }

    /**
     * True for type 3, the same test as isSlideStep.
     */
    public boolean isWaitForTimeout() {
        return stepType == 3;
    }

}
