/*
 * Reads carousel styling from a group's JSON after the parent group has built its child widgets.
 * Indicator visibility and color come from style.indicators, and the swipe flag comes from style.
 * A parse error is logged rather than thrown, so any field not yet set keeps its default. The
 * selected index is plain mutable state that starts at 0 and is set and read by callers.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class CarouselGroup extends WidgetGroup2 {

    private boolean showIndicators;
    private String indicatorColor;
    private boolean enableSwipe;
    private int selectedIndex = 0;


    public CarouselGroup(JSONObject json, long updatedAt) {
        super(json, updatedAt);
        try {
            JSONObject styleJson = json.optJSONObject("style");
            if (styleJson != null) {
                JSONObject indicators = styleJson.optJSONObject("indicators");
                if (indicators != null) {
                    showIndicators = indicators.optBoolean("show");
                    indicatorColor = indicators.optString("color");
                }
                // Swipe defaults to true when a style object exists but lacks enableSwipe. With no
                // style object at all, the field keeps Java's default of false.
                enableSwipe = styleJson.optBoolean("enableSwipe", true);
            }

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isShowIndicators() {
        return showIndicators;
    }

    public boolean isEnableSwipe() {
        return enableSwipe;
    }

    public Integer getIndicatorColor() {
        return ViewUtils.parseColor(indicatorColor.trim(), 1f);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
