/*
 * Checks that the element registry tracks each registered element against the live screen. The
 * test registers segmentation elements in mode 0 and a monitoring element in mode 1, then sends a
 * view transition for a host activity and taps its button. The asserts cover each element's
 * pending, shown and clicked flags, the currently-shown bus event and the two interaction macros.
 * Registering an element in a second mode merges the modes, and a button moved off screen stays
 * pending but is no longer shown.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElementHighlighterTest {

    /**
     * Builds one registry entry: "name" carries the visible text and "data" is a serialized JSON
     * string, not a nested object. The string holds version 2, the view id, the Button class and
     * the text, so it matches the "Buy now" button1 in the host activity.
     */
    static JSONObject element(int viewId, String text) throws Exception {
        JSONObject data = new JSONObject().put("version", 2).put("id", viewId)
                .put("class_name", "android.widget.Button").put("text", text);
        return new JSONObject().put("name", text).put("data", data.toString());
    }

    @Test
    public void registryTracksShownAndInteractedElements() throws Exception {
        TestSdk.start();
        final List<String> shownKeys = new ArrayList<>();
        // Records the "key" of each currently-shown bus event. The two asserts further down show
        // that only the mode-1 element "mon" is posted.
        EventBus2.getInstance().register(new EventBus2.EventBusListener() {
            public void onBusEvent(String key, Bundle data) { shownKeys.add(data.getString("key")); }
        }, "walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN");
        ElementHighlighter registry = ElementHighlighter.getInstance();
        JSONObject segments = new JSONObject().put("seg", element(android.R.id.button1, "Buy now"))
                .put("gone", element(android.R.id.button2, "Missing"));
        // In mode 0, "seg" points at the host's button1 and "gone" at button2, which the host
        // activity never creates.
        registry.registerElements(Arrays.asList("seg", "gone"), segments, 0);
        // Uses a null key list and mode 1 to add "mon" for the same button as "seg".
        registry.addElements(null, new JSONObject().put("mon", element(android.R.id.button1, "Buy now")), 1);
        assertEquals("seg", registry.getElement("seg").getElement().getId());

        // the screen comes up: every element is looked for on it
        MappingActivityTest.HostActivity activity = Robolectric.buildActivity(MappingActivityTest.HostActivity.class).setup().get();
        // Runs pending layout so the button has real bounds before the transition looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        EventTracker.getInstance().sendViewTransition(activity);
        ElementWrapper seg = registry.getElement("seg"), gone = registry.getElement("gone");
        // isClicked already reads true after the transition, yet ELEMENT_WAS_INTERACTED stays
        // "false" until the tap below.
        assertTrue(seg.isPending() && seg.isShown() && seg.isClicked());
        assertFalse(gone.isPending() || gone.isShown() || gone.isClicked());
        assertTrue(shownKeys.contains("mon"));
        assertFalse(shownKeys.contains("seg"));
        assertEquals("false", ExpressionEvaluator.evaluate("ELEMENT_WAS_INTERACTED(seg)"));

        // a tap on the host view marks the segmentation element, not the missing one
        MappingActivityTest.tap(activity.button);
        assertEquals("true", ExpressionEvaluator.evaluate("ELEMENT_WAS_INTERACTED(seg)"));
        // The second evaluation of ELEMENT_IS_INTERACTED gives "false", so reading it resets it,
        // and the order of these two asserts matters.
        assertEquals("true", ExpressionEvaluator.evaluate("ELEMENT_IS_INTERACTED(seg)"));
        assertEquals("false", ExpressionEvaluator.evaluate("ELEMENT_IS_INTERACTED(seg)"));
        assertFalse(gone.isSkipped());

        // registered again for monitoring: both modes
        registry.registerElements(null, new JSONObject().put("seg", element(android.R.id.button1, "Buy now")), 1);
        // "seg" was in mode 0, and registering it again in mode 1 yields mode 2.
        assertEquals(2, registry.getElement("seg").getMode());

        // the next screen has the button out of sight: it is there (pending), not shown
        activity.button.setTranslationY(5000);
        // The button now sits 5000 px down, far outside the screen, so the transition finds it
        // without counting it as shown.
        EventTracker.getInstance().sendViewTransition(activity);
        assertTrue(registry.getElement("seg").isPending());
        assertFalse(registry.getElement("seg").isShown());
    }
}
