/*
 * Receives calls from JavaScript running in a WebView and passes them on to native listeners. Page
 * scripts either call the @JavascriptInterface methods directly or send a message whose handler
 * name handleMessage resolves by reflection. Element events are routed to the listeners registered
 * for the element key parsed from the JSON payload. Screen-wide events and generic clicks go to
 * every registered screen or click listener. Most handlers catch and log their own exceptions
 * instead of letting them escape.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.DataBinding;
import abbi.io.abbisdk.AbbiLog;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.ViewLocationUtils;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds the WebView only through a weak reference, so the bridge does not keep the view alive.
 * Each ElementInfo is built from the payload together with the WebView's location in the window.
 */
public class WMJsBridgeInterface {

    private final String TAG = "WMJsBridgeInterface";

    //region Listener Interfaces
    public interface ElementListener {
        /**
         * Called from onTrackElementChangedFrame, onTrackElementClicked, onTrackElementFocusOut,
         * onTrackElementChangedVisibility and onTrackElementEditorAction, and only for listeners
         * registered under the payload's element key.
         */
        void onFrameChanged(ElementInfo d);
        void onClicked(ElementInfo d);
        void onFocusOut(ElementInfo d);
        void onVisibilityChanged(ElementInfo d);
        void onEditorAction2(ElementInfo d);
    }
    /**
     * onVisibilitiesChanged, onScreenChanged, onScreenElementClicked2 and onBridgeUnloaded2 are
     * driven by onScreenElementsChangedVisibility, onScreenChange, onScreenElementClicked and
     * onBridgeUnloaded respectively.
     */
    public interface ScreenListener {
        void onVisibilitiesChanged(HashMap<String, Visibility> visibilities);
        void onScreenChanged(String screenName);
        void onScreenElementClicked2(String screenElement);
        void onBridgeUnloaded2();
    }
    /**
     * Receives every click reported by onElementClicked, whatever the element, with no per-key
     * filtering.
     */
    public interface ClickListener {
        void onClick2(ElementInfo stepDetails);
    }
    //endregion

    private WeakReference<WebView> mWebView;

    private HashMap<String, ArrayList<ElementListener>> mElementListeners = new HashMap<>();
    /**
     * The screen and click lists hold each listener at most once, because their add methods check
     * contains first; the per-element lists have no such check.
     */
    private ArrayList<ScreenListener> mScreenListeners = new ArrayList<>();
    private ArrayList<ClickListener> mClickListeners = new ArrayList<>();

    public WMJsBridgeInterface(WebView webView) {
        super();
        mWebView = new WeakReference<>(webView);
    }

//region Listeners

    public void addElementListener(String elementId, ElementListener l) {
        // Null ids or listeners are ignored. The same listener may be added twice for one key. It
        // is then called twice per event and needs two removals, since ArrayList.remove drops only
        // the first occurrence.
        if(elementId != null && l != null) {
            //if element already being listened, just add this new listener
            if(mElementListeners.get(elementId) != null) {
                mElementListeners.get(elementId).add(l);
            } else {
                ArrayList<ElementListener> listenersPerElement = new ArrayList<ElementListener>(){{ add(l); }};
                mElementListeners.put(elementId, listenersPerElement);
            }
        }
    }

    public void removeElementListener(String elementId, ElementListener l) {
        if(elementId != null && mElementListeners.get(elementId) != null) {
            mElementListeners.get(elementId).remove(l);
            //if no more listeners, remove this element from listeners map
            if(mElementListeners.get(elementId).size() == 0) {
                mElementListeners.remove(elementId);
            }
        }
    }

    public int getElementListenersCount(String elementId) {
        ArrayList<ElementListener> listeners = mElementListeners.get(elementId);
        return listeners != null? listeners.size() : 0;
    }

    public void addScreenListener(ScreenListener l) {
        if(l != null && !mScreenListeners.contains(l)) {
            mScreenListeners.add(l);
        }
    }

    public void removeScreenListener(ScreenListener l) {
        if(l != null) mScreenListeners.remove(l);
    }

    public void addClickListener(ClickListener l) {
        if(l != null && !mClickListeners.contains(l)) {
            mClickListeners.add(l);
        }
    }

    public void removeClickListener(ClickListener l) {
        if(l != null) {
            mClickListeners.remove(l);
        }
    }

    //endregion

    public void handleMessage(JSONObject messageBody) {
        try {
            //handler. Can be used by reflection to call a native method by name
            String handler    = messageBody.optString("handler");
            // The null fallback is returned only when the key is absent, which selects the
            // no-argument overload below; an empty string still selects the String overload.
            String data       = messageBody.optString("data", null); // in case there's data or not
            if(!TextUtils.isEmpty(handler)) {
                if(data != null) {
                    // Example: {"handler":"onScreenChange","data":"Home"} invokes
                    // onScreenChange("Home"), while {"handler":"onBridgeUnloaded"} invokes
                    // onBridgeUnloaded(). getMethod finds only public methods, and an unknown name
                    // or wrong arity throws NoSuchMethodException, which the catch below logs.
                    Method method = this.getClass().getMethod(handler, String.class);
                    if(isBridgeHandler(method)) method.invoke(this, data);
                } else {
                    Method method = this.getClass().getMethod(handler);
                    if(isBridgeHandler(method)) method.invoke(this);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Limits reflective dispatch to void methods declared in this class or a subclass, excluding
     * handleMessage and the add/remove registration methods. Object's void methods such as notify
     * fail the declaring-class check, and getElementListenersCount fails the void check.
     */
    private static boolean isBridgeHandler(Method method) {
        return method != null
                && WMJsBridgeInterface.class.isAssignableFrom(method.getDeclaringClass())
                && method.getReturnType() == void.class
                && !"handleMessage".equals(method.getName())
                && !method.getName().startsWith("add")
                && !method.getName().startsWith("remove");
    }

    //region JsBridge API handlers

    /**
     * Informs all screen listeners that the bridge was unloaded.
     */
    public void onBridgeUnloaded() {

        try {
            for (ScreenListener l : mScreenListeners) {
                l.onBridgeUnloaded2();
            }
        } catch (Exception e) {
            AbbiLog.error("WMJsBridgeInterface", e.toString());
        }

    }

    /**
     * Callback from JS. Informs the Screen element was interacted.
     *
     * @param screenElement A name mapping this element
     */
    @JavascriptInterface
    public void onScreenElementClicked(String screenElement) {

        // Null names are dropped here. This handler has no try block, so an exception thrown by a
        // listener propagates out of the method.
        if(screenElement != null) {
            for (ScreenListener l : mScreenListeners) {
                l.onScreenElementClicked2(screenElement);
            }
        }
    }

    /**
     * Callback from JS. Inform new screen display
     *
     * @param sn ScreenName
     */
    @JavascriptInterface
    public void onScreenChange(String sn) {

        try {
            // A listener that throws ends the loop, so later listeners miss this screen change;
            // the exception is only logged.
            for (ScreenListener l : mScreenListeners) {
                l.onScreenChanged(sn);
            }
        } catch (Exception e) {
            AbbiLog.error("WMJsBridgeInterface", e.toString());
        }
    }

    //callback for all clicks in the webview
    @JavascriptInterface
    public void onElementClicked(String jsonData) {
        try {
            if(mClickListeners != null) {
                // One ElementInfo, built from the JSON and the WebView's current window location,
                // is shared by all click listeners.
                ElementInfo d = new ElementInfo(jsonData, ViewLocationUtils.getLocationInWindowSafe(mWebView));
                for (ClickListener l: mClickListeners) {
                    l.onClick2(d);
                }
            }
        } catch(Exception e) {
            // Only the raw payload is logged, not the exception itself.
            AbbiLog.error("WMJsBridgeInterface", "onElementClicked: "+jsonData);
        }
    }

    /**
     * Callback registered per item being tracked
     * Callback from JS. Inform element was clicked
     *
     * @param jsonData element data
     */
    @JavascriptInterface
    public void onTrackElementClicked(String jsonData) {

        try {
            ElementInfo d = new ElementInfo(jsonData, ViewLocationUtils.getLocationInWindowSafe(mWebView));
            // The key parsed from the payload must equal the id passed to addElementListener for
            // the event to reach any listener.
            String id = d.getElemKey();
            ArrayList<ElementListener> listeners = mElementListeners.get(id);
            for( ElementListener l : listeners ) {
                l.onClicked(d);
            }
        } catch(Exception e) {
            AbbiLog.error("WMJsBridgeInterface", e.toString());
        }

    }

    @JavascriptInterface
    public void onTrackElementChangedVisibility(String jsonData) {

        try {
            ElementInfo d = new ElementInfo(jsonData, ViewLocationUtils.getLocationInWindowSafe(mWebView));
            String id = d.getElemKey();
            ArrayList<ElementListener> listeners = mElementListeners.get(id);

            if (listeners != null && listeners.size() > 0) {
                for (ElementListener l : listeners) {
                    l.onVisibilityChanged(d);
                }
            }
        } catch(Exception e) {
            AbbiLog.error("WMJsBridgeInterface", "onTrackElementChangedVisibility: "+jsonData);
        }

    }

    @JavascriptInterface
    public void onTrackElementFocusOut(String jsonData) {
        try {
            ElementInfo d = new ElementInfo(jsonData, ViewLocationUtils.getLocationInWindowSafe(mWebView));
            String id = d.getElemKey();
            ArrayList<ElementListener> listeners = mElementListeners.get(id);
            if (listeners != null && listeners.size() > 0) {
                for (ElementListener l : listeners) {
                    l.onFocusOut(d);
                }
            }
        } catch(Exception e) {
            AbbiLog.error("WMJsBridgeInterface", "onTrackElementFocusOut: "+jsonData);
        }
    }

    @JavascriptInterface
    public void onTrackElementEditorAction(String jsonData) {
        try {
            ElementInfo d = new ElementInfo(jsonData, ViewLocationUtils.getLocationInWindowSafe(mWebView));
            String id = d.getElemKey();
            ArrayList<ElementListener> listeners = mElementListeners.get(id);
            if (listeners != null && listeners.size() > 0) {
                for(ElementListener l : listeners) {
                    l.onEditorAction2(d);
                }
            }
        } catch(Exception e) {
            AbbiLog.error("WMJsBridgeInterface", e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedFrame(String jsonData) {
        try {
            ElementInfo d = new ElementInfo(jsonData, ViewLocationUtils.getLocationInWindowSafe(mWebView));
            String id = d.getElemKey();
            ArrayList<ElementListener> listeners = mElementListeners.get(id);
            for (ElementListener l : listeners) {
                l.onFrameChanged(d);
            }
        } catch(Exception e) {
            AbbiLog.error("WMJsBridgeInterface", "FAILED onTrackElementChangedFrame: "+ jsonData);
        }
    }

    @JavascriptInterface
    public void onScreenElementsChangedVisibility(String jsonData){

        try {

            // Expects an object that maps element ids to visibility codes, e.g.
            // {"a":1,"b":0,"c":-1} yields VISIBLE, INVISIBLE and GONE.
            JSONObject data = JSONObjectInstrumentation.init(jsonData);

            HashMap<String, Visibility> visibilities = new HashMap<>();

            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // optInt returns 0 for a non-numeric value, so such an entry maps to INVISIBLE.
                int vis = data.optInt(id);
                // Codes outside -1..1 keep this GONE default, e.g. 2 becomes GONE.
                Visibility visibility = Visibility.GONE;
                switch (vis) {
                    case -1:
                        visibility = Visibility.GONE;
                        break;
                    case 0:
                        visibility = Visibility.INVISIBLE;
                        break;
                    case 1:
                        visibility = Visibility.VISIBLE;
                        break;
                }
                visibilities.put(id, visibility);
            }

            // Each listener gets one map covering every id in the payload, delivered only after
            // the whole map is built.
            for (ScreenListener l : mScreenListeners) {
                l.onVisibilitiesChanged(visibilities);
            }

        } catch (Exception e) {
            AbbiLog.error("WMJsBridgeInterface", e.toString());
        }

    }
    @JavascriptInterface
    public void onAppDataLoaded(String jsonData){
        try {

            // Attribute bindings come from the shared AppInspector config, and each JSON key is
            // tested against every binding.
            ArrayList<DataBinding> bindings = AppInspector.getInstance().getConfig().getAttributes();

            JSONObject jso = JSONObjectInstrumentation.init(jsonData);

            Iterator<String> keys = jso.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                for (DataBinding binding : bindings) {
                    String extractArgument = binding.extractArgument();
                    // Matching ignores case, but the attribute is stored under the key as sent.
                    // For example, {"UserId":"42"} with a binding argument "userid" sets UserId to
                    // "42". A key that matches several bindings is set once per match.
                    if(extractArgument.toLowerCase().equals(key.toLowerCase())){
                        // The binding's isPublicApp flag chooses between the public and the
                        // private user-attribute store.
                        if (binding.isPublicApp()) {
                            ABBI.setUserAttribute(key, jso.optString(key));
                        } else {
                            ABBI.setPrivateUserAttribute(key, jso.optString(key));
                        }
                    }
                }
            }

        } catch (Exception e) {
            AbbiLog.error("WMJsBridgeInterface", "FAILED onAppDataLoaded: " + jsonData);
        }
    }

    /**
     * The codes 1, 0 and -1 match the numbers decoded in onScreenElementsChangedVisibility.
     */
    public enum Visibility {
        VISIBLE (1),
        INVISIBLE (0),
        GONE (-1);

        private int value;
        Visibility(int value) { this.value = value; }
    }

//endregion

}
