package abbi.io.abbisdk;

import org.json.JSONObject;

// List divider: shown or not, and its hex colour
public class DividerConfig {
    private boolean visible;
    private String color;

    public DividerConfig(JSONObject json) {
        visible = json.optBoolean("visible", false);
        color = json.optString("color", "#000000");
    }

    public boolean isVisible() {
        return visible;
    }

    public String getColor() {
        return color;
    }
}
