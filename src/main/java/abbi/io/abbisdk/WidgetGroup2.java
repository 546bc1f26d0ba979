/*
 * A content element that owns an ordered list of child elements. The list is built from the
 * widgets JSON object by sorting its keys with ViewUtils.keyComparator and creating each child
 * through WidgetFactory. toJson2 writes the children back, together with the group type, under
 * keys "0", "1", ... in list order, so the original key names become positions.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Basic Group
 */
public class WidgetGroup2 extends ContentElement {

    /**
     * Null when the JSON has no widgets object or an empty one. Subclasses such as SurveyItem
     * check for null before iterating.
     */
    private List<ContentElement> widgets;

    private String groupType;

    public WidgetGroup2(JSONObject json, long updatedAt) {
        super(json, updatedAt);
        groupType = json.optString("groupType");
        JSONObject widgetsJson = json.optJSONObject("widgets");
        if (widgetsJson != null && widgetsJson.length() != 0) {
            widgets = new ArrayList<>();
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = widgetsJson.keys(); it.hasNext(); ) {
                String next = it.next();
                if (next != null) {
                    keys.add(next);
                }
            }

            // JSONObject does not define key order, so sorting fixes the order of the children.
            Collections.sort(keys, ViewUtils.keyComparator());

            for (String key : keys) {
                try {
                    ContentElement widget = WidgetFactory.create(widgetsJson.getJSONObject(key), updatedAt);
                    widgets.add(widget);
                } catch (Exception e) {
                    AbbiLog.error("Can't add widget object from JSON - " + e.getMessage());
                }
            }
        }
    }

    @Override
    public JSONObject toJson2() {
        JSONObject json = super.toJson2();
        try {
            if (widgets != null) {
                JSONObject widgetsJson = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    // Children read from keys "a" and "b" are written as "0" and "1", each through
                    // its own toJson2.
                    widgetsJson.put(String.valueOf(i), widgets.get(i).toJson2());
                }
                json.put("widgets", widgetsJson);
            }
            json.put("groupType", groupType);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return json;
    }

    public String getGroupType() {
        return groupType;
    }

    public List<ContentElement> getWidgets() {
        return widgets;
    }


}
