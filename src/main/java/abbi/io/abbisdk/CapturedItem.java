package abbi.io.abbisdk;

import org.json.JSONObject;

// A campaign label (custom label) of the back office: key, id and display name
public class CapturedItem {
    private String key;
    private String id;
    private String name;

    public CapturedItem(String key, JSONObject json) {
        this.key = key;
        this.id = json != null ? json.optString("id", key) : key;
        this.name = json != null ? json.optString("name", key) : key;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
