/*
 * Describes one overlay component: element id, type, canvas id, tap-hiding flag and visibility. It
 * can be built from arguments or from a JSON object and serialised back to JSON. The enum maps
 * each type to its JSON string, and parseType does the reverse. toJson writes four fields but not
 * visibility, so after a JSON round trip visible reads as true.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Component {
    /**
     * Each constant carries the string used for the "type" key in JSON.
     */
    public enum ComponentType {
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion"),
        COMPONENT_TYPE_SCROLL("scroll")
        ;

        private String value;

        ComponentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    private long elementId;
    private ComponentType type;
    private int canvasId;
    private boolean hideOnTap;
    /**
     * Components are visible unless the JSON or setVisible says otherwise.
     */
    private boolean visible = true;

    public Component(long elementId, ComponentType type, int canvasId, boolean hideOnTap) {
        this.elementId = elementId;
        this.type = type;
        this.canvasId = canvasId;
        this.hideOnTap = hideOnTap;
    }

    /**
     * The opt getters give 0, "" or false for missing keys instead of throwing; "isVisible"
     * defaults to true explicitly. A missing "type" becomes "", which parseType maps to null.
     */
    public Component(JSONObject jsonObject) {
        elementId = jsonObject.optLong("elementid");
        String sType = jsonObject.optString("type");
        type = parseType(sType);
        canvasId = jsonObject.optInt("canvasid");
        hideOnTap = jsonObject.optBoolean("hideOnTap");
        visible = jsonObject.optBoolean("isVisible", true);
    }

    private ComponentType parseType(String type) {
        switch (type) {
            case "tooltip":
                return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "mask":
                return ComponentType.COMPONENT_TYPE_MASK;
            case "backcover":
                return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion":
                return ComponentType.COMPONENT_TYPE_PROMOTION;
            case "scroll":
                return ComponentType.COMPONENT_TYPE_SCROLL;
            // Unrecognised type strings, including the empty string, yield a null type.
            default:
                return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("elementid", elementId);
            // Expects a non-null type; a NullPointerException from a null type is not a
            // JSONException and is not caught here.
            json.put("type", type.getValue());
            json.put("canvasid", canvasId);
            json.put("hideOnTap", hideOnTap);
        } catch (JSONException e) {
            AbbiLog.error("JSONException: " + e.getMessage());
        }

        return json;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ComponentType getType() {
        return type;
    }

    public int getCanvasId() {
        return canvasId;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    public boolean isVisible() {
        return visible;
    }
}
