/*
 * Extends PromotionStep with a docking string and a dismiss-action string read from JSON, plus a
 * width and height that callers set afterwards.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class InteractiveMessage extends PromotionStep {

    private String docking;

    private String action;

    /**
     * Boxed so that null means not yet set, which is distinct from zero.
     */
    private Float width = null;

    private Float height = null;

    public InteractiveMessage(JSONObject json, int target, long screenId) {
        super(json, target, screenId);
        // Each nested object is read in its own try block, so a failure in one still lets the
        // other be read. A missing object leaves its field null.
        try {
            JSONObject draggable = json.optJSONObject("draggable");
            if (draggable != null) {
                docking = draggable.optString("docking");
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        try {
            JSONObject draggable = json.optJSONObject("dismissible");
            if (draggable != null) {
                action = draggable.optString("action");
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Returns the docking value read from "draggable".
     */
    public String findTextWidget() {
        return docking;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public String getAction() {
        return action;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public Float getWidth() {
        return width;
    }

    public Float getHeight() {
        return height;
    }
}
