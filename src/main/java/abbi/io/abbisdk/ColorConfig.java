/*
 * Keeps four optional stroke colour strings read from JSON. A missing key gives null, so every
 * getter may return null and callers must supply their own fallback.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

// Stroke colours (hex strings) of form inputs and rating widgets
public class ColorConfig {
    private String color;
    private String selectedColor;
    private String checkedColor;
    private String uncheckedColor;

    /**
     * The json argument must not be null, and each field is read independently of the others.
     */
    public ColorConfig(JSONObject json) {
        color = json.optString("color", null);
        selectedColor = json.optString("selectedColor", null);
        checkedColor = json.optString("checkedColor", null);
        uncheckedColor = json.optString("uncheckedColor", null);
    }

    public String getColor() {
        return color;
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public String getCheckedColor() {
        return checkedColor;
    }

    public String getUncheckedColor() {
        return uncheckedColor;
    }
}
