/*
 * Tracks user attributes in three maps. Public attributes are persisted through Storage under
 * publicAttributeKey and reloaded at construction; pending ones are those set since the last send;
 * session ones are kept only in memory. The setters feed both the public and pending maps, and
 * attachAttributes drains the pending map into an outgoing users payload.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes {

    public static String publicAttributeKey = "SP_PUBLIC_ATTRIBUTE";
    private static String storeNamespace = "com.walkme.sp";

    private final Map<String, Object> publicAttributes = new HashMap<>();
    private final Map<String, Object> pendingAttributes = new HashMap<>();

    private final Map<String, Object> sessionAttributes = new HashMap<>();

    public UserAttributes(){
        Map<String,?>  map = Storage.getInstance().getUserMap(publicAttributeKey);
        if(map != null){
            StringBuilder log = new StringBuilder();
            log.append("List of public user attributes:\n");
            for(String key: map.keySet()){
                log.append("Key: ").append(key).append(" ; Value: ").append(map.get(key)).append("\n");
                publicAttributes.put(key,map.get(key));
            }
            AbbiLog.info(log.toString());
        }
    }


    public Object getAttribute(String key){
        try{
            // A dotted key names a storage namespace: 'prefs.theme' reads key theme from namespace
            // prefs, and 'a.b.c' splits at the first dot into a and b.c. A null key throws here,
            // is logged, and falls through to the plain lookup below.
            int index = key.indexOf(".");
            if(!TextUtils.isEmpty(key) && index != -1){
                String nameSpace = key.substring(0,index);
                String pref_key = key.substring(index + 1);
                return Storage.getInstance().getRawValue(nameSpace,pref_key);
            }
        }catch (Exception e){
            AbbiLog.error("failed to handle with user's attribute"+ e.getMessage());
        }

        //attribute doesn't contain namespace - search in public variables
        if(publicAttributes.containsKey(key)){
            return publicAttributes.get(key);
        }else {
            return Storage.getInstance().getRawValue(storeNamespace,key);
        }
    }

    public Map<String, Object> getSessionAttributes() {
        return sessionAttributes;
    }

    public JSONObject attachAttributes(JSONObject event) throws JSONException {
        JSONObject payload = null;
        // Returns null when nothing is pending, so callers then have no users payload to send.
        if (!pendingAttributes.isEmpty()) {
            payload = !(event instanceof JSONObject)? new JSONObject(event.toString()):JSONObjectInstrumentation.init(event.toString());
            Map<String, Object> allAttributes = pendingAttributes;
            // allAttributes is the pending map itself, so the JSON must be built before clear
            // runs. Clearing means each attribute is sent once, until it is set again.
            payload.put("__attributes__", new JSONObject(allAttributes));
            pendingAttributes.clear();
            payload.put("type", "users");
        }

        return payload;
    }

    /**
     * Writes to all three places, so the value is readable now, goes out with the next payload and
     * is kept across restarts.
     */
    public void setAttribute(String key, Object value) {
        publicAttributes.put(key, value);
        pendingAttributes.put(key, value);
        Storage.getInstance().putValue(publicAttributeKey, key, value);
    }

    public void setAttributes(Map<String, Object> attributes) {
        publicAttributes.putAll(attributes);
        pendingAttributes.putAll(attributes);
        for(String key: attributes.keySet()){
            Storage.getInstance().putValue(publicAttributeKey,key,attributes.get(key));
        }
    }

    public Map<String, Object> getPublicAttributes() { return publicAttributes; }

    public JSONObject buildUserPayload(JSONObject event) throws JSONException { return attachAttributes(event); }

    // private (session) attributes are only used on the device, never sent
    public Map<String, Object> getPrivateAttributes() { return sessionAttributes; }

    /**
     * asMap, getAll and getPublicAttributes all return the live public map, not a copy.
     */
    public Map<String, Object> asMap() { return publicAttributes; }

    public Map<String, Object> getAll() { return publicAttributes; }

    /**
     * Returns a fresh merged map in which a session value wins over a public one with the same
     * key.
     */
    public Map<String, Object> getAttributes() {
        Map<String, Object> all = new HashMap<>(publicAttributes);
        all.putAll(sessionAttributes);
        return all;
    }

    /**
     * Unlike setAttribute, this touches only the public map: the value is neither queued for
     * sending nor persisted.
     */
    public void setPublicAttribute(String key, Object value) { publicAttributes.put(key, value); }
}
