/*
 * Captures a tapped native view, or an element inside a WebView, as a walkthrough artifact: its
 * element description, current view id, action, label, on-screen position and a readable screen
 * name. Both constructors set viewId before resolveViewName, which needs it for its fallback.
 * Setters adjust swipe, skip and dismiss options afterwards, and toJson assembles the payload,
 * hashing the serialized element description into artifact_id and filling a blank label from the
 * element path.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughElement {
    private final String viewId;
    private String viewName = "";
    private ElementDescription element;
    private String label;
    private String action;
    private String positionJson;
    private String webDescription;
    private boolean skippable;
    private int swipeSensitivity;
    private String swipeDirection;
    private boolean dismissOnAnyTap;

    public WalkthroughElement(View view, Activity activity) throws JSONException {
        this.element = ElementCapture.describeView(view, true);
        this.viewId = EventTracker.getInstance().getCurrentView();
        // Native views default to "input" for text fields and "click" otherwise; setAction can
        // change it later, e.g. to "swipe".
        if (view instanceof EditText) {
            action = "input";
        } else {
            action = "click";
        }
        this.label = ViewUtils.getViewText(view);
        computePosition(view, activity);
        resolveViewName(activity);
    }

    public WalkthroughElement(WebView webView, Activity activity, ElementInfo element, String action, String label) throws JSONException {
        this.element = ElementCapture.describeView(webView, true);
        // Kept separately so toJson can add it as "web_element_description" next to the captured
        // WebView description.
        this.webDescription = element.getElemDesc();
        this.element.setWebElemDesc(element);
        this.viewId = EventTracker.getInstance().getCurrentView();
        this.action = action;
        this.label = label;
        computePosition(webView, activity);
        resolveViewName(activity);
    }

    /**
     * Prefers the action bar title; otherwise derives a name from viewId, e.g.
     * "MainSettingsActivity" becomes "MainSettings" and then "Main Settings".
     */
    private void resolveViewName(Activity activity) {
        try {
            String viewName = "";
            try {
                if (activity instanceof AppCompatActivity) {
                    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                    if (actionBar != null && actionBar.getTitle() != null) {
                        viewName = actionBar.getTitle().toString();
                    }
                } else {
                    android.app.ActionBar actionBar = activity.getActionBar();
                    if (actionBar != null) {
                        viewName = actionBar.getTitle().toString();
                    }
                }
            } catch (Throwable e) {
                AbbiLog.error(e.toString());
            }

            if (viewName.isEmpty()) {
                viewName = viewId.replace("Activity", "");
                viewName = viewName.replace("Fragment", "");
                viewName = splitCamelCase(viewName);
            }

            this.viewName = viewName;
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Stores the SpotlightTarget bounds (screen size, element size, left and top) as a JSON
     * string, so "position" is emitted as text rather than a nested object.
     */
    private void computePosition(View view, Activity activity) throws JSONException {
        SpotlightTarget highlightBounds = new SpotlightTarget(activity, view);
        JSONObject position = new JSONObject();
        position.put("screenWidth", highlightBounds.getScreenWidth());
        position.put("screenHeight", highlightBounds.getScreenHeight());
        position.put("elementWidth", highlightBounds.getWidth());
        position.put("elementHeight", highlightBounds.getHeight());
        position.put("x", highlightBounds.getLeft());
        position.put("y", highlightBounds.getTop());
        this.positionJson = position.toString();
    }

    private String splitCamelCase(String s) {
        // Inserts a space between a lowercase letter and the following uppercase letter:
        // "myHomeScreen" gives "my Home Screen".
        return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject elementJson = element.toJson();
        // org.json drops a key put with a null value, so native elements omit
        // web_element_description.
        elementJson.put("web_element_description", webDescription);
        String elementDescString = elementJson.toString();
        JSONObject data = new JSONObject();
        data.put("artifact_data", elementDescString);
        // The id is derived from the exact serialized description, so any change to the captured
        // fields gives a different artifact_id.
        data.put("artifact_id", Crc32Hasher.hash(elementDescString));
        boolean isLabelEmpty = label == null || label.equals("");
        // The fallback writes back into the label field, so later calls reuse it. If every path
        // entry has a blank idName the label becomes empty; with no path it stays null and
        // artifact_label is left out.
        if (isLabelEmpty) {
            /**
             * if there is no text in the label, take the idName of the topmost
             * element in the container hierarchy
             * (the first item in the path whose idName isn't blank)
             */
            JSONArray path = elementJson.optJSONArray("path");
            if (path != null && path.length() > 0) {
                for (int i = 0; i < path.length(); ++i) {
                    JSONObject elem = path.getJSONObject(i);
                    String idName = elem.optString("idName");
                    if (idName != null && !idName.isEmpty()) {
                        label = idName;
                        break;
                    } else {
                        label = "";
                    }
                }
            }
        }
        data.put("artifact_label", label);
        data.put("view_id", this.viewId);
        data.put("view_name", this.viewName);
        data.put("action", this.action);
        data.put("position", this.positionJson);
        data.put("type", "element");
        data.put("is_hybrid", element.hasWebElemDesc());
        data.put("skippable", skippable);
        data.put("dismiss_on_any_tap", dismissOnAnyTap);
        if("swipe".equals(action)){
            data.put("swipe_direction", swipeDirection);
            // Sensitivity is inverted and sent as text: a stored 30 gives "70".
            data.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
        }
        return data;
    }

    /**
     * Only emitted by toJson when the action is "swipe".
     */
    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }
    public ElementDescription getElement(){
        return this.element;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public String getAction() {
        return action;
    }

    public String getPosition() {
        return positionJson;
    }

    @Override
    public String toString() {
        return "WalkthroughElement{" +
                "mElementJson=" + element +
                ", mElementLabel='" + label + '\'' +
                ", mCurrentScreen='" + viewId + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + positionJson + '\'' +
                '}';
    }
}
