/*
 * Holds one walkthrough step, built either from a server JSON object or by copying another step,
 * and written back to JSON through toJson. Both constructors replace an empty call-to-action link
 * with a default step link. Swipe sensitivity is stored as 100 minus the server value, and toJson
 * reverses that when it writes the value out. The keyboard and focus trigger flags start as true
 * and change only when the JSON holds a non-empty next_step_trigger object.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class StepElement extends FeatureElement {

    private String swipeDirection;
    /**
     * Holds the inverted value, so a server value of 30 is kept here as 70.
     */
    private int swipeSensitivity;

    private String label;
    private String type;
    private String action;
    private String cta;
    private String capturePosition;
    private int ctaId;
    private boolean hybrid;
    private boolean skippable;
    private boolean inputAutoFocus;
    private boolean dismissOnAnyTap = false;
    private boolean ignoreScreen;
    private String uuid;
    /**
     * These three flags stay true unless next_step_trigger sets them, so a step without trigger
     * settings reacts to any of the three events.
     */
    private boolean keyboardClosed = true;
    private boolean focusLost = true;
    private boolean keyboardEnterClicked = true;

    /**
     * Copies every step field from another step, after the base class copies its own state.
     */
    public StepElement(StepElement buildElem) {
        super(buildElem);
        label = buildElem.getLabel();
        type = buildElem.getType();
        action = buildElem.getAction();
        cta = buildElem.getCta();

        // TextUtils.isEmpty is true for null as well as "", so after either constructor cta is
        // never empty. There is no setter for cta, so this holds for the object's lifetime.
        if (TextUtils.isEmpty(cta)) {
            cta = "abbi://wt/step";
        }

        capturePosition = buildElem.getCapturePosition();
        ctaId = buildElem.getCtaId();
        hybrid = buildElem.isHybrid();
        inputAutoFocus = buildElem.isInputAutoFocus();
        skippable = buildElem.isSkippable();
        ignoreScreen = buildElem.isIgnoreScreen();

        keyboardClosed = buildElem.isKeyboardClosed();
        focusLost = buildElem.isFocusLost();
        keyboardEnterClicked = buildElem.isKeyboardEnterClicked();
        swipeDirection = buildElem.getSwipeDirection();
        swipeSensitivity = buildElem.getSwipeSensitivity();
        dismissOnAnyTap = buildElem.isDismissOnAnyTap();
        // The field is read directly because the class has no getter for uuid.
        uuid = buildElem.uuid;

    }

    /**
     * Parses the step fields from the JSON, then stores key as the element id. setId sits outside
     * the try, so the id is set even when parsing fails partway.
     */
    public StepElement(JSONObject content, String key) {
        super(content);
        try {
            label = content.optString("label");
            type = content.optString("type");
            action = content.optString("action");
            cta = content.optString("cta");

            if (TextUtils.isEmpty(cta)) {
                cta = "abbi://wt/step";
            }

            capturePosition = content.optString("capture_position");
            ctaId = content.optInt("cta_id");
            hybrid = content.optBoolean("is_hybrid");
            // A missing input_auto_focus key counts as true. The other flags here default to
            // false.
            inputAutoFocus = content.optBoolean("input_auto_focus", true);
            skippable = content.optBoolean("skippable", false);
            dismissOnAnyTap = content.optBoolean("dismiss_on_any_tap", false);
            ignoreScreen = content.optBoolean("ignore_screen", false);
            // A missing key gives 100 - 50 = 50. A server value of 80 is stored as 20.
            swipeSensitivity = 100 - content.optInt("swipe_sensitivity", 50); // kept inverted relative to the server value
            swipeDirection = content.optString("swipe_direction", "any_side");
            uuid = content.optString("uuid");

            JSONObject nextStepTrigger = content.optJSONObject("next_step_trigger");
            // A missing or empty trigger object leaves all three flags at their field default of
            // true.
            if (nextStepTrigger != null && nextStepTrigger.length() != 0) {
                keyboardClosed = nextStepTrigger.optBoolean("keyboard_closed", true);
                focusLost = nextStepTrigger.optBoolean("focus_lost", true);
                keyboardEnterClicked = nextStepTrigger.optBoolean("keyboard_enter_clicked", true);
            }

        } catch (Exception e) {
            // Only logs the error. Fields parsed before the failure keep their values and the rest
            // keep their defaults.
            AbbiLog.error("Couldn't parse element object: " + e.toString());
        }
        setId(key);
    }

    /**
     * Takes the inverted form, because toJson writes 100 minus this value.
     */
    public void setSwipeSensitivity (int val) {
        swipeSensitivity = val;
    }

    public void setSkippable (boolean val) {
        skippable = val;
    }

    public void setCapturePosition (String val) {
        capturePosition = val;
    }

    public void setDismissOnAnyTap (boolean val) {
        dismissOnAnyTap = val;
    }

    public void setAction(String val) {
        action = val;
    }


    public void setSwipeDirection (String val) {
        swipeDirection = val;
    }

    @Override
    public JSONObject toJson() {
        // If super.toJson throws, this empty object is what gets returned.
        JSONObject result = new JSONObject();
        try {
            result = super.toJson();
            final ElementDescription description = getDescription();
            final JSONObject data = description != null ? description.toJson() : null;
            // The description's JSON is stored as a string under "data". With no description,
            // org.json's put with a null value drops the "data" key.
            result.put("data", description != null ? (!(data instanceof JSONObject) ? data.toString() : JSONObjectInstrumentation.toString((JSONObject) data)) : null);
            result.put("label", getLabel());
            result.put("type", getType());
            result.put("action", getAction());

            // The swipe keys are written only for swipe steps. Other steps leave them out,
            // whatever the fields hold.
            if (isSwipeAction()) {
                result.put("swipe_direction", swipeDirection);
                // Written as a string. A stored 70 becomes "30", matching the value that was
                // parsed.
                result.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity)); // converted back to the server value
            }

            // An empty uuid is still written. Only null is skipped.
            if (uuid != null) {
                result.put("uuid", uuid);
            }

            result.put("cta", getCta());
            result.put("capture_position", getCapturePosition());
            result.put("cta_id", getCtaId());
            result.put("elementid", getId());
            result.put("is_hybrid", isHybrid());
            result.put("input_auto_focus", isInputAutoFocus());
            result.put("skippable", isSkippable());
            result.put("dismiss_on_any_tap", isDismissOnAnyTap());
        } catch (Exception e) {
            // Logs the error and returns the object as filled so far.
            AbbiLog.error(e.getMessage());
        }

        return result;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getCta() {
        return cta;
    }

    public String getCapturePosition() {
        return capturePosition;
    }

    public int getCtaId() {
        return ctaId;
    }

    public boolean isHybrid() {
        return hybrid;
    }

    public boolean isInputAutoFocus() {
        return inputAutoFocus;
    }

    public boolean isInputAction() {
        // The match is exact, so "Input" does not count as an input action.
        return action.equals("input");
    }

    public boolean isSwipeAction() {
        return action.equals("swipe");
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isDismissOnAnyTap() {
        return dismissOnAnyTap;
    }

    public int getSwipeSensitivity () {
        return swipeSensitivity;
    }

    public String getSwipeDirection () {
        return swipeDirection;
    }

    public boolean isKeyboardClosed() {
        return keyboardClosed;
    }
    public boolean isFocusLost() {
        return focusLost;
    }

    public boolean isKeyboardEnterClicked() {
        return keyboardEnterClicked;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public String getText() {
        // Returns null when the step has no description.
        return getDescription() != null ? getDescription().getText() : null;
    }

    public ElementDescription getViewElement() {
        return getDescription();
    }

    public boolean isEnabled() {
        // Reports the hybrid flag, not a separate enabled state.
        return isHybrid();
    }

    public boolean hasSwipeSettings() {
        // Gives the same answer as isSwipeAction, which also decides whether toJson writes the
        // swipe keys.
        return isSwipeAction();
    }

    public String getActionType() {
        return getAction();
    }

    public void setActionType(String val) {
        // Writes to the same field that getAction and toJson read.
        setAction(val);
    }

}
