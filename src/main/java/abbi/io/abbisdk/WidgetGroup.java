/*
 * Holds a style object and an ordered list of content elements, built from JSON, from parts, or by
 * copying another group, and turned back into JSON. In JSON the widgets form an object keyed by
 * position, so loading restores order by sorting the keys and saving writes them as "0", "1" and
 * so on.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetGroup {
    private JSONObject style;
    private List<ContentElement> widgets;
    private int index;

    /**
     * Writes widgets keyed by list position, e.g. three widgets become keys "0", "1" and "2"; the
     * widgets key is left out when the list is null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("style", style);

            if (widgets != null) {
                JSONObject jsonWidgets = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    jsonWidgets.put(String.valueOf(i), widgets.get(i).toJson2());
                }
                json.put("widgets", jsonWidgets);
            }

        } catch (JSONException e) {
            AbbiLog.error("JSONException: " + e.getMessage());
        }

        return json;
    }

    /**
     * Copies each widget through ContentElement's copy constructor, except WidgetGroup2 instances,
     * which are shared with the source; the style object is shared too.
     */
    public WidgetGroup(WidgetGroup widgetGroup) {
        style = widgetGroup.getStyle();
        index = widgetGroup.index;
        widgets = new ArrayList<>();
        if (widgetGroup.getWidgets() != null) {
            for (int i = 0; i < widgetGroup.getWidgets().size(); i++) {
                ContentElement widget = widgetGroup.getWidgets().get(i);
                ContentElement newWidget = widget instanceof WidgetGroup2 ? widget : new ContentElement(widget);
                widgets.add(newWidget);
            }
        }
    }

    public WidgetGroup(JSONObject style, List<ContentElement> widgets, int index) {
        this.style = style;
        this.widgets = widgets;
        this.index = index;
    }

    /**
     * A missing or empty widgets object leaves an empty list. Keys are sorted with
     * ViewUtils.keyComparator before widgets are built by WidgetFactory, and a child that fails is
     * logged and skipped, so the widgets after it move up one place.
     */
    public WidgetGroup(JSONObject jsonObject, long overlayId, int index) {
        this.index = index;
        style = jsonObject.optJSONObject("style");

        widgets = new ArrayList<>();

        JSONObject jObj = jsonObject.optJSONObject("widgets");
        if (jObj == null || jObj.length() == 0) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        for (Iterator it = jObj.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            if (key != null) {
                list.add(key);
            }
        }
        Collections.sort(list, ViewUtils.keyComparator());
        for (String key : list) {
            try {
                JSONObject childObject = jObj.getJSONObject(key);
                ContentElement newWidget = WidgetFactory.create(childObject, overlayId);
                widgets.add(newWidget);
            } catch (Exception e) {
                AbbiLog.error("Can't add widget object from JSON - " + e.getMessage());
            }
        }
    }


    public JSONObject getStyle() {
        return style;
    }

    public List<ContentElement> getWidgets() {
        return widgets;
    }
}
