/*
 * Turns bus notifications about shown elements and screens into monitoring reports. The
 * constructor loads element definitions into the shared highlighter and a list of views from the
 * config, then subscribes to two bus keys. Each element notification is reported by its id, and
 * the element is then removed or has its mode changed. Each screen notification reports the first
 * view whose data equals the screen name, then drops that view from the list.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

public class ShownEventListener implements EventBus2.EventBusListener {

    private List<DataItem> views;

    /**
     * A null config leaves views null and skips registration, so no events arrive. An exception
     * partway through is only logged, which can leave the elements added but the listener
     * unregistered.
     */
    public ShownEventListener(JSONObject config) {
        if (config != null) {
            try {
                JSONObject elements = config.optJSONObject("elements");
                if (elements != null) {
                    ElementHighlighter.getInstance().addElements(null, elements, 1);
                }
                this.views = DataItem.parseList(config.optJSONArray("views"));
                EventBus2.getInstance().register(this, "walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN",
                        "walkme.sdk.BUS_KEY_SCREEN_IS_CURRENTLY_SHOWN");
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }
    }

    /**
     * Builds {"__attributes__": {"_id": id}} and reports it as an element or a view monitoring
     * event, chosen by isElement. JSON errors are logged and nothing is sent.
     */
    private void sendMonitoringEvent(boolean isElement, String id) {
        try {
            JSONObject attributesJson = new JSONObject();
            JSONObject eventAttributesJson = new JSONObject();
            attributesJson.put("_id", id);
            eventAttributesJson.put("__attributes__", attributesJson);
            EventTracker.getInstance().reportEvent(isElement ? EventTracker.EventType.MONITORING_ELEMENT :
                    EventTracker.EventType.MONITORING_VIEW, eventAttributesJson);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }


    @Override
    public void onBusEvent(String eventName, Bundle data) {
        switch (eventName) {
            case "walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN":
                try {
                    sendMonitoringEvent(true, data.getString("elementId"));
                    String key = data.getString("key");
                    AbbiLog.debug("send monitoring event for key " + key);
                    // Mode 1 entries are removed from the highlighter after being reported. Mode 2
                    // entries stay but are switched to mode 0, and any other mode is left
                    // unchanged.
                    if (ElementHighlighter.getInstance().getElement(key).getMode() == 1) {
                        ElementHighlighter.getInstance().removeElement(key);
                    } else if (ElementHighlighter.getInstance().getElement(key).getMode() == 2) {
                        ElementHighlighter.getInstance().getElement(key).setMode(0);
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
                break;
            case "walkme.sdk.BUS_KEY_SCREEN_IS_CURRENTLY_SHOWN":
                try {
                    if (views != null && views.size() > 0) {
                        String name = data.getString("screenName");
                        // only the first view matching the screen is reported, then dropped
                        for (DataItem item : views) {
                            if (!TextUtils.isEmpty(item.getData()) && item.getData().equals(name)) {
                                String id = item.getId();
                                if (!TextUtils.isEmpty(id)) {
                                    sendMonitoringEvent(false, id);
                                }
                                // The view is removed even when its id is empty, so it cannot
                                // match again. The break right after the removal stops the
                                // for-each before its iterator advances over the changed list.
                                views.remove(item);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
                break;
        }
    }
}
