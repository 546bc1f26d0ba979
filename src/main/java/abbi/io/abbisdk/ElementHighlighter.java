/*
 * Keeps the registered elements in one map keyed by element key, each wrapped with its mode and
 * state flags. registerElements adds entries from a JSON object or refreshes existing ones.
 * onViewChanged runs for each new screen: it looks every element up there, sets whether it exists
 * and is shown, and posts a bus event for a shown element that is in state. handleTouch marks the
 * elements under a touch as interacted. Web elements are looked up through ScreenListenerManager
 * callbacks, so their flags change whenever those callbacks arrive, possibly after the method
 * returns.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Registry of the elements that campaign conditions and monitoring refer to, and their states.
 * Modes: 0 = segmentation (interactions), 1 = monitoring (shown), 2 = both.
 * Flags as ExpressionEvaluator reads them: pending = exists, shown = currently shown, clicked = was shown,
 * skipped = was interacted, completed = interacted since last read.
 */
public class ElementHighlighter {

    private static ElementHighlighter instance;
    /**
     * A ConcurrentHashMap lets entries be added or removed during iteration without throwing, and
     * it rejects null keys, hence the null checks in getElement and removeElement.
     */
    private final Map<String, ElementWrapper> elements = new ConcurrentHashMap<>();

    public static synchronized ElementHighlighter getInstance() {
        if (instance == null) {
            instance = new ElementHighlighter();
        }
        return instance;
    }

    public void registerElements(List<String> keys, JSONObject json, int mode) {
        if (json == null) return;
        // Given a key list, only those entries of the object are read; with a null list, every key
        // of the object is read.
        Iterator<String> it = keys != null ? keys.iterator() : json.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject j = key != null ? json.optJSONObject(key) : null;
            // A key whose value is missing or is not an object is skipped.
            if (j == null) continue;
            ElementWrapper wrapper = elements.get(key);
            // A key already registered keeps its wrapper and hands the new JSON and mode to
            // handleResponse; only a new key gets a new wrapper.
            if (wrapper != null) {
                wrapper.handleResponse(mode, j, false);
            } else {
                FeatureElement feature = new FeatureElement(j);
                // An element without an id takes its key as its id.
                if (TextUtils.isEmpty(feature.getId())) feature.setId(key);
                elements.put(key, new ElementWrapper(feature, false, mode));
            }
        }
    }

    public void addElements(List<String> keys, JSONObject json, int mode) {
        registerElements(keys, json, mode);
    }

    public void highlight(List<String> keys, JSONObject json, int mode) {
        registerElements(keys, json, mode);
    }

    public ElementWrapper getElement(String key) {
        return key != null ? elements.get(key) : null;
    }

    public void removeElement(String key) {
        if (key != null) elements.remove(key);
    }

    public void reset() {
        elements.clear();
    }

    private void update(String key, ElementWrapper wrapper, boolean exists, boolean visible) {
        wrapper.setPending(exists);
        wrapper.setShown(visible);
        if (visible) {
            // Being shown also sets clicked, and nothing here clears it, so it records that the
            // element was once shown.
            wrapper.setClicked(true);
            if (wrapper.isInState()) {
                Bundle data = new Bundle();
                data.putString("elementId", wrapper.getElement().getId());
                data.putString("key", key);
                // The event is posted on every screen change that finds the element visible, not
                // just the first.
                EventBus2.getInstance().post("walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN", data);
            }
        }
    }

    private static void interacted(ElementWrapper wrapper) {
        // Both flags are set together; nothing in this class clears them.
        wrapper.setSkipped(true);
        wrapper.setCompleted(true);
    }

    /**
     * A new screen is shown: locate every registered element on it and update the states.
     */
    public void onViewChanged(String screenPath) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        for (final Map.Entry<String, ElementWrapper> entry : elements.entrySet()) {
            final ElementWrapper wrapper = entry.getValue();
            try {
                FeatureElement feature = wrapper.getElement();
                ElementDescription description = feature.getDescription();
                if (description == null) continue;
                boolean ignoreScreen = feature.getFlags() != null && feature.getFlags().isIgnoreScreen();
                if (!ignoreScreen && !TextUtils.isEmpty(description.getScreen()) && !description.getScreen().equals(screenPath)) {
                    // An element described for another screen is marked absent and hidden without
                    // a lookup.
                    update(entry.getKey(), wrapper, false, false);
                } else if (wrapper.hasWebElem()) {
                    // It is marked absent first, so it stays absent if the lookup calls
                    // onNotFound; onFound later sets it present.
                    update(entry.getKey(), wrapper, false, false);
                    ScreenListenerManager.getInstance().findElementForSegmentation(entry.getKey(), feature, new ScreenListenerManager.ElementCallback() {
                        @Override
                        public void onNotFound() {
                        }

                        @Override
                        public void onFound(FeatureElement element) {
                            ElementInfo info = element != null ? element.getDescription().getWebElemDesc() : null;
                            // It counts as visible only when the web description reports
                            // View.VISIBLE.
                            update(entry.getKey(), wrapper, true, info != null && info.getVisibleState() == View.VISIBLE);
                        }
                    });
                } else if (activity != null) {
                    // With no current activity this branch is skipped, so native elements keep
                    // their previous flags.
                    ElementResult result = ElementFinder.locateElement(activity, feature, false, true);
                    boolean found = result != null && result.getView() != null;
                    update(entry.getKey(), wrapper, found, found && result.isVisible());
                }
            } catch (Exception e) {
                // Each element has its own try, so one failing lookup does not stop the loop.
                AbbiLog.error(e.toString());
            }
        }
    }

    /**
     * The user touched a host view (x, y relative to it): mark the segmentation elements it belongs to as interacted.
     */
    public void handleTouch(View view, int x, int y, Activity activity) {
        if (view == null || activity == null) return;
        int[] location = ViewLocationUtils.getLocationInWindow(view);
        // The touch becomes a window position by adding the view's location in its window: a touch
        // at (10, 5) in a view at (100, 200) gives (110, 205).
        final float touchX = location[0] + x;
        final float touchY = location[1] + y;
        for (Map.Entry<String, ElementWrapper> entry : elements.entrySet()) {
            final ElementWrapper wrapper = entry.getValue();
            try {
                // Elements in state 1 and elements without a description are left out.
                if (wrapper.getState() == 1 || wrapper.getDescription() == null) continue;
                if (wrapper.hasWebElem()) {
                    // A web element is checked only when the touched view is a WebView.
                    if (!(view instanceof WebView)) continue;
                    ScreenListenerManager.getInstance().findElementForSegmentation(entry.getKey(), wrapper.getElement(), new ScreenListenerManager.ElementCallback() {
                        @Override
                        public void onNotFound() {
                        }

                        @Override
                        public void onFound(FeatureElement element) {
                            RectF frame = element != null ? element.getDescription().getWebElemDesc().getFrame() : null;
                            // The callback may run after this method returns; the captured touch
                            // point is compared with the element's frame at that time.
                            if (frame != null && frame.contains(touchX, touchY)) {
                                interacted(wrapper);
                            }
                        }
                    });
                } else {
                    ElementResult result = ElementFinder.locateElement(activity, wrapper.getElement(), false, false);
                    View found = result != null ? result.getView() : null;
                    // the touched leaf may lie inside the described view
                    for (ViewParent v = found != null ? view.getParent() : null; v != null; v = v.getParent()) {
                        // For example, a tap on a TextView inside the described LinearLayout finds
                        // the layout among its ancestors, so found becomes the TextView and the
                        // check below passes.
                        if (v == found) found = view;
                    }
                    // A touch on the located view itself also matches; when nothing was located,
                    // found stays null and never equals the non-null view.
                    if (found == view) {
                        interacted(wrapper);
                    }
                }
            } catch (Exception e) {
                AbbiLog.error(e.toString());
            }
        }
    }
}
