/*
 * Pairs an ElementDescription with its id, name and optional ElementFilter flags, and converts all
 * of them to and from JSON. The description travels as a JSON string under "data", and any web
 * filter is applied to the description when it is parsed.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class FeatureElement {

    private ElementDescription description;

    private String name;

    private String id;

    private ElementFilter flags;

    public FeatureElement() {
    }

    public FeatureElement(ElementDescription description, ElementFilter flags) {
        this.description = description;
        this.flags = flags;
    }

    public FeatureElement(FeatureElement feature) {
        // Description and flags are rebuilt rather than shared, so changing the copy leaves the
        // source intact.
        description = new ElementDescription(feature.getDescription());
        name = feature.getName();
        id = feature.getId();
        flags = feature.getFlags() != null ? new ElementFilter(feature.getFlags()) : null;
    }

    public FeatureElement(JSONObject j) {
        try {
            String _description = j.optString("data");
            JSONObject _flags = j.optJSONObject("fe_flags");
            name = j.optString("name");
            id = j.optString("id");

            // "data" holds JSON text, not a nested object; an empty or missing string leaves
            // description null.
            description = _description != null && !TextUtils.isEmpty(_description) ? new ElementDescription(new JSONObject(_description)) : null;
            flags = _flags != null ? new ElementFilter(_flags) : null;
            // Web filter options are applied to the description once, at parse time.
            if (description != null && flags != null && flags.getWeb() != null)
                description.applyWebFilter(flags.getWeb());
        } catch (Exception e) {
            // Name and id were read before the failing step, so they stay set while later fields
            // may stay null.
            AbbiLog.error(e.getMessage());
        }
    }

    public ElementDescription getDescription() {
        return description;
    }

    public ElementDescription getDescriptor() {
        return description;
    }

    public void setDescription(ElementDescription description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Fills only fields that are null or empty, so values already held win; absent keys in json
     * give an empty string.
     */
    public void fillMissing(JSONObject json) {
        if (TextUtils.isEmpty(id))
            this.id = json.optString("id");
        if (TextUtils.isEmpty(name))
            this.name = json.optString("name");
    }

    public ElementFilter getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            if (description != null) {
                // Written as a string so the JSON constructor can parse it back from "data".
                json.put("data", description.toJson().toString());
            }
            if (flags != null) {
                json.put("fe_flags", flags.toJson());
            }
        } catch (Exception e) {
        }
        // Failures are ignored, so whatever was put before the failure is returned.
        return json;
    }
}
