/*
 * Reads values from one configuration JSON object supplied at construction: the app median, the
 * user's session count, single promotions, the app's element map and the terms parsed from
 * promotion filters. Median and session count are cached after a successful read; a failed read
 * logs and leaves the cache null, so the next call parses again. JSON errors never reach callers,
 * who get null, an empty object or a partial list instead.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private final JSONObject data;
    private Double medianTime;
    private String sessionCount;

    public AppConfig(JSONObject data) {
        this.data = data;
    }

    public Double getMedianTime() {
        if (medianTime != null) return medianTime;
        try {
            // Read as a string and parsed, e.g. "12.5" gives 12.5; a missing "app" or "sd_median"
            // key goes to the JSONException branch.
            medianTime = Double.parseDouble(data.getJSONObject("app").getString("sd_median"));
        } catch (NumberFormatException e) {
            AbbiLog.error("getMedianTime() NumberFormatException error: %s", e.getMessage());
            medianTime = null;
        } catch (JSONException e) {
            AbbiLog.error("getMedianTime() JSONException error: %s", e.getMessage());
            medianTime = null;
        }
        return medianTime;
    }

    public JSONObject getPromotionData(long promotionId) {
        JSONObject promotion;
        try {
            promotion = data.getJSONObject("promotions")
                    .getJSONObject(String.valueOf(promotionId));
        } catch (JSONException e) {
            AbbiLog.error("getPromotionDataById() JSONException error: %s", e.getMessage());
            // An empty object rather than null for an unknown id or a missing "promotions" object.
            promotion = new JSONObject();
        }
        return promotion;
    }

    public String getSessionCount() {
        if (sessionCount != null) return sessionCount;
        try {
            sessionCount = data.getJSONObject("user").getString("SESSION_CNT");
        } catch (JSONException e) {
            AbbiLog.error("getSessionCNT() JSONException error: %s", e.getMessage());
            sessionCount = null;
        }
        return sessionCount;
    }

    public JSONObject getElements() {
        try {
            // Returns null both when "elements" is absent and when "app" itself is missing.
            if (data.getJSONObject("app").optJSONObject("elements") != null)
                return data.getJSONObject("app").optJSONObject("elements");

        } catch (Exception e) {
            AbbiLog.error("getElements() JSONException error: %s", e.getMessage());
        }

        return null;
    }

    public List getFilterTerms() {
        List filterTerms = new ArrayList();
        try {
            JSONObject promotion = data.getJSONObject("promotions");
            Iterator nodeIdIt = promotion.keys();
            while (nodeIdIt.hasNext()) {
                // Any exception, e.g. a promotion value that is not an object, ends the loop and
                // returns the terms gathered so far.
                String node_id = (String) nodeIdIt.next();
                JSONObject node = promotion.optJSONObject(node_id);
                JSONObject filter = node.optJSONObject("filter");

                if (filter != null) {
                    String expression = filter.optString("expression");
                    List interactedElements = ActivityHelper.extractInteractedElements(expression);
                    filterTerms.addAll(interactedElements);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("getPromotionDataById() JSONException error: %s", e.getMessage());
        }

        return filterTerms;
    }


    @Override
    public String toString() {
        return data.toString();
    }
}
