/*
 * Extends a basic widget group with a done style that the style factory builds from the doneStyle
 * JSON, or from an empty object when that key is absent.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class DoneGroup extends WidgetGroup2 {

    private ViewStyle doneStyle;

    public DoneGroup(JSONObject json, long updatedAt) {
        super(json, updatedAt);

        try {
            JSONObject doneStyleJson = json.has("doneStyle") ? json.optJSONObject("doneStyle") : new JSONObject(); // none: default done look
            // optJSONObject gives null when doneStyle exists but is not an object, so the style
            // then stays null.
            if(doneStyleJson != null){
                doneStyle = ComponentStyleFactory.create(doneStyleJson);
            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public ViewStyle getDoneStyle() {
        return doneStyle;
    }
}
