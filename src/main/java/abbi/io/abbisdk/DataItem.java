/*
 * Holds a name, data and id string read from a JSON object, and turns a JSON array into a list of
 * such items. parseList walks the array in order and builds one item per element through the
 * JSONObject constructor. The no-argument constructor and the setters let callers fill an item by
 * hand.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataItem {
    private String name;
    private String data;
    private String id;

    public DataItem() {

    }

    /**
     * Missing keys fall back to optString's default instead of throwing; a null object throws
     * inside the try, is logged, and leaves all three fields null.
     */
    public DataItem(JSONObject jo) {
        try {
            this.name = jo.optString("name");
            this.data = jo.optString("data");
            this.id = jo.optString("id");
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());

        }

    }

    /**
     * Returns null for a null array and an empty list for an empty one.
     */
    public static List<DataItem> parseList(JSONArray jsonArray) {
        List<DataItem> goalDescriptorList = null ;
        try {
            if( jsonArray != null) {
                goalDescriptorList = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws when an element is not an object, which sends control
                    // to the catch.
                    JSONObject column = jsonArray.getJSONObject(i);
                    goalDescriptorList.add(new DataItem(column));
                }
            }
        } catch (Exception e) {
            // Items already parsed are discarded, so any bad element makes the whole result null
            // rather than a partial list.
            goalDescriptorList = null ;
            AbbiLog.error(e.getMessage());
        }
        return goalDescriptorList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
