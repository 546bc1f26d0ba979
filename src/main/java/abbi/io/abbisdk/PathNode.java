/*
 * One step of a view path: a numeric id, a class name and an index among siblings. It is built
 * directly, or read from and written to JSON under the fixed keys below. Equality uses only index
 * and class name, so two nodes with different ids can be equal.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PathNode {
    private static String ID_KEY = "id";
    /**
     * toJson and the JSON constructor both use this exact key, so changing it breaks round-trips
     * of stored paths.
     */
    private static String CLASS_NAME_KEY = "classsName";
    private static String INDEX_KEY = "index";

    private int id;
    private String className;
    private int index;

    public PathNode(int uuid, String className, int index) {
        this.id = uuid;
        this.className = className;
        this.index = index;
    }

    public PathNode(JSONObject from) {
        try {
            // A missing id or index reads as -1, and a missing class name reads as an empty
            // string.
            this.id = from.optInt(ID_KEY, -1);
            this.className = from.optString(CLASS_NAME_KEY);
            this.index = from.optInt(INDEX_KEY, -1);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(ID_KEY, id);
            // A null class name is left out, and reading it back yields an empty string, not null.
            if (className != null) {
                result.put(CLASS_NAME_KEY, className);
            }
            result.put(INDEX_KEY, index);

        } catch (JSONException e) {
            AbbiLog.error(e.getMessage());
        }
        return result;
    }

    public int getIndex() {
        return index;
    }

    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PathNode) {
            try {
                PathNode node = (PathNode) obj;
                // A null class name on this node throws inside the try, which is logged and
                // treated as not equal.
                if (node.getIndex() == getIndex() && this.getClassName().equals(node.getClassName())) {
                    result = true;
                }
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }
        return result;
    }
}
