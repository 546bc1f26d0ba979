/*
 * Callback receiving a parsed JSON response, optionally with its HTTP header map.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(JSONObject response);
    void onResponseWithHeaders(JSONObject response, Map<String, List<String>> headers);
}
