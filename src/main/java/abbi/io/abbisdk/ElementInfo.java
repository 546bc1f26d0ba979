/*
 * Holds one captured element's identity and geometry, parsed from a JSON string: a key, a
 * description merged with matching options, label and type props, a visibility state and two
 * rectangles. parseRect turns geometry strings into pixel rectangles shifted by an offset.
 * Whenever a description is present, mergeJson writes the option keys over it. applyOptions
 * rebuilds those options from a web match config and merges them again. toJsonKeys and
 * toJsonIdentity export the key and description.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementInfo {

    @Nullable
    private String elemKey;
    private String elemDesc;
    private String label;
    private String type;
    private int visibleState;
    private RectF frame;
    private RectF scrollParentRect;

    /**
     * Option keys written over each non-empty description. The literal must stay valid JSON,
     * because mergeJson parses it.
     */
    private String defaultDescOptions = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";

    /**
     * offset is a pixel shift added to the left and top of both rectangles. Any exception is
     * logged and leaves the fields not yet reached unset.
     */
    public ElementInfo(String jsonStr, int[] offset) {
        try {
            JSONObject json = JSONObjectInstrumentation.init(jsonStr);

            elemKey = json.optString("elemKey");

            frame = parseRect(json.optString("elemFrame"), offset);
            scrollParentRect = parseRect(json.optString("scrollParentRect"), offset);
            // Field initializers run before this body, so the first merge uses the literal
            // defaults above.
            elemDesc = mergeJson(json.optString("elemDesc"), defaultDescOptions);
            JSONObject props = json.optJSONObject("elemProps");
            if (props != null) {
                label = props.optString("label");
                type = props.optString("type");
            }
            // A missing key reads as 0 and maps to INVISIBLE. Unknown codes leave the field at 0,
            // which is the value of View.VISIBLE.
            switch (json.optInt("visibleState")) {
                case 0:
                    visibleState = View.INVISIBLE;
                    break;
                case -1:
                    visibleState = View.GONE;
                    break;
                case 1:
                    visibleState = View.VISIBLE;
                    break;
            }
        } catch (Exception e) {
            AbbiLog.debug(e.toString());
        }
    }

    /**
     * Returns null for a null or empty string, or for any parse failure.
     */
    public static RectF parseRect(String from, int[] offset) {
        RectF result = null;
        try {
            if (from != null && !from.isEmpty()) {

                // A null offset means no shift.
                if (offset == null)
                    offset = new int[]{0, 0};
                // Strips braces, quotes and commas, so {10,20,100,50} splits into x, y, width and
                // height. Commas must not be followed by spaces: doubled spaces give empty tokens,
                // which fail to parse and make the result null.
                String[] parsed = from.replace("{", "").replace("}", "").replace(",", " ").replace("\"", "").split(" ");
                // Each value is truncated to int before dp conversion, so 10.7 becomes 10. Only
                // left and top get the offset, never width or height.
                int left = ViewUtils.dpToPx((int) Float.parseFloat(parsed[0])) + offset[0];
                int top = ViewUtils.dpToPx((int) Float.parseFloat(parsed[1])) + offset[1];
                int width = ViewUtils.dpToPx((int) Float.parseFloat(parsed[2]));
                int height = ViewUtils.dpToPx((int) Float.parseFloat(parsed[3]));

                result = new RectF(left, top, left + width, top + height);
            }
        } catch (Exception e) {//do nothing
        }
        return result;
    }

    @Nullable
    private static String mergeJson(String json1, String json2) {
        String result;
        if (TextUtils.isEmpty(json1)) result = null;
        else {
            try {
                JSONObject jsonObject1 = JSONObjectInstrumentation.init(json1);
                JSONObject jsonObject2 = JSONObjectInstrumentation.init(json2);
                Iterator<String> iterator = jsonObject2.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jsonObject1.put(key, jsonObject2.get(key));
                }
                result = JSONObjectInstrumentation.toString(jsonObject1);
            } catch (Exception e) {
                AbbiLog.debug(e.toString());
                result = null;
            }
        }
        return result;
    }

    @Nullable
    public String getElemKey() {
        return elemKey;
    }

    /**
     * Rebuilds the stored options from the config, with StepSensitivity and IgnorePosition fixed
     * at 1, and overlays them on the current description. A null description stays null.
     */
    public void applyOptions(ElementFilter.WebMatchConfig webMatchConfig) {
        defaultDescOptions = String.format(
                "{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}",
                webMatchConfig.isIgnoreId(), webMatchConfig.isIdentifyByText(), webMatchConfig.isIgnoreText()
        );
        elemDesc = mergeJson(elemDesc, defaultDescOptions);
    }

    public String getElemDesc() {
        return elemDesc;
    }

    public JSONObject toJsonKeys() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("elemDesc", elemDesc);
            json.put("elemKey", elemKey);
        } catch (Exception e) {
            AbbiLog.debug(e.toString());
            json = null;
        }
        return json;
    }

    public String getLabel() {
        return label;
    }

    /**
     * getFrame, getRect and getBounds all return this same rectangle object.
     */
    public RectF getFrame() {
        return frame;
    }

    public RectF getRect() {
        return frame;
    }

    public RectF getBounds() {
        return frame;
    }

    // the step action a captured web element gets: "input" or "click"
    public String getSelector() {
        return isInput() ? "input" : "click";
    }

    public String getAttributes() {
        return label;
    }

    public String getPath() {
        return getSelector();
    }

    public String getFrameId() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isInput() {
        return type != null && type.equals("input");
    }

    public int getVisibleState() {
        return visibleState;
    }

    /**
     * Unlike toJsonKeys, this skips an empty key or description, so an empty string is never
     * written.
     */
    public JSONObject toJsonIdentity() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (!TextUtils.isEmpty(elemKey)) json.put("elemKey", elemKey);
            if (!TextUtils.isEmpty(elemDesc)) json.put("elemDesc", elemDesc);
        } catch (Exception e) {
            AbbiLog.debug(e.toString());
            json = null;
        }
        return json;
    }
}
