/*
 * An input survey item that reads input type, placeholder, option limits and rating type from JSON
 * and writes them back in toJson2. This sits on top of the survey item's group parsing and
 * mandatory flag. The entered value is held only in memory: setValue stores it, and toJson2 does
 * not export it.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class InputWidget extends SurveyItem {

    private String inputType;
    private String placeholder;
    private int minOptions, maxOptions;
    private String ratingType;
    private Object value;

    public InputWidget(JSONObject json, long updatedAt) {
        super(json, updatedAt);
        inputType = json.optString("inputType");
        placeholder = json.optString("placeholder");
        // Missing limits read as 0, and missing strings read as empty.
        minOptions = json.optInt("minOptions");
        maxOptions = json.optInt("maxOptions");
        ratingType = json.optString("ratingType");

    }

    public String getInputType() {
        return inputType;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    public String getRatingType() {
        return ratingType;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public int getMinOptions() {
        return minOptions;
    }

    @Override
    public JSONObject toJson2() {
        JSONObject json = super.toJson2();
        try {
            json.put("inputType", inputType);
            json.put("placeholder", placeholder);
            json.put("minOptions", minOptions);
            json.put("maxOptions", maxOptions);
            json.put("ratingType", ratingType);
        }catch (Exception e){
            AbbiLog.error(e.getMessage());
        }

        return json;
    }

    public int getMaxOptions() {
        return maxOptions;
    }

    public Object getValue() {
        return value;
    }
}
