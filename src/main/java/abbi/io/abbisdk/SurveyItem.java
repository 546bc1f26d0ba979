/*
 * A group with a mandatory flag, read from JSON and pushed down to each direct child that is an
 * InputWidget, then written back by toJson2.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class SurveyItem extends WidgetGroup2 {

    private boolean mandatory;

    public SurveyItem(JSONObject json, long updatedAt){
        super(json,updatedAt);
        mandatory=json.optBoolean("mandatory");
        // The parent constructor has already built the children. A child's own mandatory value
        // from its JSON is overwritten by the group's value, and nested groups are not visited.
        if (getWidgets() != null) {

            for (ContentElement widget : getWidgets()) {
                if (widget instanceof InputWidget) {
                    InputWidget inputWidget = ((InputWidget) widget);
                    inputWidget.setMandatory(mandatory);
                }
            }
        }
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public JSONObject toJson2() {
        JSONObject json = super.toJson2();
        try {
            json.put("mandatory", mandatory);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return json;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
