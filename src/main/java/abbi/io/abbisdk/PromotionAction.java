package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a promotion action's action, type and cta strings. They are read once from JSON in the
 * constructor and are read-only afterwards. toJson writes the same three keys back into a new
 * object.
 */
public class PromotionAction {
    private  String action;
    private  String type;
    private  String cta;

    /**
     * A null argument throws inside the try, is logged, and leaves all fields null.
     */
    public PromotionAction(JSONObject jpa) {
        try {
            this.action = jpa.optString("action");
            this.type = jpa.optString("type");
            this.cta = jpa.optString("cta");
        } catch (Exception e) {
            AbbiLog.error("WMPromotionsActionsObject " + e.getMessage());
        }
    }

    /**
     * Builds a fresh object on each call; if a put fails, the error is logged and the keys set so
     * far are still returned.
     */
    public JSONObject toJson(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", action);
            jo.put("type",type);
            jo.put("cta",cta);
        } catch (JSONException e) {
            AbbiLog.error("JSONException: " + e.getMessage());
        }
        return jo;
    }
    public String getAction() {
        return action;
    }
    public String getType() {
        return type;
    }

    public String getCta() {
        return cta;
    }
}
