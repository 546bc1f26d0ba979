/*
 * Records a promotion's state string and a timestamp, and converts them to and from a two-field
 * JSON object. getStatus/setStatus and getState/setState read and write the same field, and
 * setTime and setTimestamp likewise share one field.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

import org.json.JSONObject;

public class PromotionStatus implements Serializable {

    private String state;
    private Long time;

    public String getState() {
        return state;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void fromJson(JSONObject json) {
        try {
            // Missing fields do not throw: optString gives "" and optLong gives 0, so a parsed
            // status never has a null time.
            state = json.optString("state");
            time = json.optLong("time");
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public Long getTime() {
        return this.time;
    }

    public String getStatus() {
        return state;
    }

    public void setStatus(String status) {
        this.state = status;
    }

    public void setTimestamp(long timestamp) {
        this.time = timestamp;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("state", state);
            // The Long argument selects put(String, Object), so a null time removes the "time" key
            // instead of writing a value.
            json.put("time", time);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return json;
    }
}
