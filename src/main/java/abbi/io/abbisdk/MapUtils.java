/*
 * Returns the first value listed under a key, or null when the list is missing or empty.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class MapUtils {

    public static String getFirstValue(Map<String, List<String>> map, String key) {
        return map.get(key) != null && map.get(key).size() > 0 ? map.get(key).get(0) : null;
    }

}
