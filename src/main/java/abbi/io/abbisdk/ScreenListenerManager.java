/*
 * Keeps one shared manager that attaches to a single WebView at a time, injects bundled JavaScript
 * into it, and relays element lookups, click capture and element tracking between native code and
 * the page. setWebView stores a weak reference and a fresh bridge interface, then configureWebView
 * applies page settings on the main thread and starts a one-second poll. Each poll asks the page
 * whether the bridge is loaded: if not it re-injects the scripts, and on the first loaded answer
 * it posts a bus event, opens a message channel and turns on page timers and logging. Public query
 * methods answer not-found or return early until bridgeReady is set, and every page call goes
 * through evaluateScript, which delivers results asynchronously through callbacks. Polling stops
 * and the bridge is killed once the WebView is collected or detached.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenListenerManager {

    /**
     * Eagerly created single instance; all state below is shared by every caller of getInstance.
     */
    private static final ScreenListenerManager instance = new ScreenListenerManager();

    public static ScreenListenerManager getInstance() {
        return instance;
    }

    /**
     * Handler for the poll loop, created lazily in startPolling on the current thread's looper and
     * cleared by stopPolling.
     */
    private Handler handler;
    private Runnable pollTask;
    /**
     * Weak so the manager does not keep a discarded WebView alive; uses check get() for null
     * first.
     */
    private WeakReference<WebView> webViewRef;
    /**
     * True while the page is taken to have timers on; cleared whenever scripts are re-injected or
     * a new WebView is set.
     */
    private boolean timersEnabled = false;
    private WMJsBridgeInterface bridgeInterface;
    /**
     * Mirrors the last isBridgeLoaded answer from the poll and gates the public query methods.
     */
    private boolean bridgeReady = false;
    /**
     * Native end of the message channel on API 23 and up; replaced each time setupMessageChannel
     * runs.
     */
    private WebMessagePort messagePort;

    /**
     * Result sink for element lookups; onFound receives the feature with the page's element
     * description attached.
     */
    public interface ElementCallback {

        void onNotFound();

        void onFound(FeatureElement element);
    }

    /**
     * Merges the page's answer into the feature: web options from the feature's flags are applied
     * to elementInfo first, then elementInfo is stored as the description's web element
     * description. Returns the same feature object, or null when either argument is null.
     */
    private FeatureElement attachElement(FeatureElement featureelement, ElementInfo elementInfo) {
        if (featureelement == null || elementInfo == null) {
            return null;
        }

        if (featureelement.getFlags() != null && featureelement.getFlags().getWeb() != null) {
            elementInfo.applyOptions(featureelement.getFlags().getWeb());
        }
        if (featureelement.getDescription() != null) {
            featureelement.getDescription().setWebElemDesc(elementInfo);
        }
        return featureelement;
    }

    /**
     * Calls the page's isBridgeLoaded and reports false for a null or empty result, as when no
     * WebView is set or the call failed; Boolean.parseBoolean also turns any text other than
     * "true" (ignoring case) into false.
     */
    private void checkBridgeLoaded(final ValueCallback<Boolean> callback) {
        evaluateScript("isBridgeLoaded", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                boolean loaded = false;
                if (!TextUtils.isEmpty(s)) {
                    loaded = Boolean.parseBoolean(s);
                }
                if (callback != null) {
                    callback.onReceiveValue(loaded);
                }
            }
        });
    }

    /**
     * Runs functionName(arg) in the page on the main thread, where WebView calls must be made, and
     * forwards the raw result string to callback. The call is wrapped in a JavaScript try/catch
     * and arg is inserted with toString, e.g. a JSONObject {"x":10} for function f gives try{
     * f({"x":10}); }catch(e){}. Without a WebView the callback gets null at once on the caller's
     * thread.
     */
    private void evaluateScript(final String functionName, final Object arg, final ValueCallback<String> callback) {
        if (webViewRef != null && webViewRef.get() != null) {
            Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int androidVersion = Build.VERSION.SDK_INT;
                        if (androidVersion >= Build.VERSION_CODES.KITKAT) {
                            String script = String.format("try{ %s(%s); }catch(e){}", functionName, arg != null ? arg.toString() : "");
                            webViewRef.get().evaluateJavascript(script, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    AbbiLog.debug(functionName + " = " + s);
                                    if (callback != null) {
                                        callback.onReceiveValue(s);
                                    }
                                }
                            });
                        } else {
                            // Before KitKat there is no evaluateJavascript, so this path returns
                            // no result and the callback is not called.
                            webViewRef.get().loadUrl("javascript:" + functionName);
                        }
                    } catch (Exception e) {
                        AbbiLog.error(e.toString());
                        // A failure still reports null so callers waiting on the callback get an
                        // answer.
                        if (callback != null) {
                            callback.onReceiveValue(null);
                        }
                    }
                }
            });
        } else if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    /**
     * Enables JavaScript and DOM storage for the injected scripts, then starts polling from the
     * main thread, so the poll handler created there is bound to the main looper.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        Handler handler = new Handler(
                Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webViewRef != null && webViewRef.get() != null) {
                    webViewRef.get().getSettings().setJavaScriptEnabled(true);
                    webViewRef.get().getSettings().setDomStorageEnabled(true);
                    webViewRef.get().getSettings().setBuiltInZoomControls(false);
                    webViewRef.get().getSettings().setAllowFileAccess(true);
                    webViewRef.get().getSettings().setAppCacheEnabled(true);
                    startPolling();
                }
            }
        });
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.M)
    private void setupMessageChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Closing the previous port first leaves only one live channel when the bridge
                // comes up again.
                if (messagePort != null) {
                    messagePort.close();
                    messagePort = null;
                }
                WebMessagePort ports[] = webViewRef.get().createWebMessageChannel();
                messagePort = ports[0];
                messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, WebMessage message) {
                        if (message.getData() != null) {
                            try {
                                JSONObject msg = new JSONObject(message.getData());
                                if (bridgeInterface != null) {
                                    bridgeInterface.handleMessage(msg);
                                }
                            } catch (Exception e) {
                                AbbiLog.error(e.toString());
                            }
                        }
                    }
                });
                Uri page = Uri.parse(webViewRef.get().getUrl());
                webViewRef.get().postWebMessage(new WebMessage("_WM", new WebMessagePort[]{ports[1]}), Uri.parse(page.getScheme() + "://" + page.getAuthority()));

            } else {
                webViewRef.get().addJavascriptInterface(bridgeInterface, "WMJsBridgeInterface");

            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    // Polls every second: injects the scripts until the bridge reports loaded,
    // and stops once the web view is gone or detached.
    private void startPolling() {
        // Reused if one already exists, so repeated starts share the same looper.
        if (handler == null) {
            handler = new Handler();
        }
        pollTask = new Runnable() {
            @Override
            public void run() {
                checkBridgeLoaded(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean loaded) {
                        // While not loaded the scripts are injected again on each tick, and
                        // timersEnabled is cleared so timers are re-enabled once the fresh bridge
                        // reports loaded.
                        if (!loaded) {
                            injectScripts();
                            timersEnabled = false;
                        } else {
                            // Runs only on the change from not ready to ready: notifies the bus
                            // and opens the message channel; later loaded ticks skip this.
                            if (!bridgeReady) {
                                EventBus2.getInstance().post("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                                setupMessageChannel();
                            }
                        }
                        // Stored after the checks above so the change test compares against the
                        // previous tick's answer.
                        bridgeReady = loaded;

                        if (webViewRef != null && webViewRef.get() != null) {
                            // A detached view ends the loop without rescheduling and tears the
                            // bridge down.
                            if (!ViewLocationUtils.isViewAttached(webViewRef.get())) {
                                stopPolling();
                                killBridge();
                                return;
                            }
                            // Turns on page timers and passes the native log setting to the page
                            // once per ready period.
                            if (!timersEnabled && loaded) {
                                enableTimers();
                                evaluateScript("enableLogging", AbbiLog.isEnabled(), null);
                            }
                            // Schedules the next tick one second later.
                            handler.postDelayed(pollTask, 1000);
                        } else {
                            stopPolling();
                            killBridge();
                        }
                    }
                });
            }
        };
        handler.post(pollTask);
    }

    /**
     * Removes any pending tick and clears both fields, so the next startPolling creates a new
     * handler.
     */
    private void stopPolling() {
        if (handler != null) {
            handler.removeCallbacks(pollTask);
        }
        handler = null;
        pollTask = null;
    }

    /**
     * Assets are read on the calling thread, then injected on the view's thread in a fixed order:
     * utils before the web script, then the optional app plugin and native bridge scripts. Nothing
     * is injected unless both the utils and web scripts are present, and the literal text "null"
     * counts as missing.
     */
    private void injectScripts() {
        try {
            if (webViewRef != null && webViewRef.get() != null) {
                final Context context = ABBI.getApp().getApplicationContext();
                final String utilsScript = AssetLoader.loadText(context, "wmm_js_utils_lib");
                final String appPluginScript = AssetLoader.loadText(context, "wm_js_app_plugin");
                final String walkmeWebScript = AssetLoader.loadText(context, "wm_js_walkme_web");
                final String nativeBridgeScript = AssetLoader.loadText(context, "wm_js_native_bridge_android");
                webViewRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(walkmeWebScript) && !walkmeWebScript.equals("null") && !TextUtils.isEmpty(utilsScript) && !utilsScript.equals("null")) {
                                ViewUtils.injectScript(webViewRef.get(), utilsScript);
                                ViewUtils.injectScript(webViewRef.get(), walkmeWebScript);
                                if (!TextUtils.isEmpty(appPluginScript) && !appPluginScript.equals("null")) {
                                    ViewUtils.injectScript(webViewRef.get(), appPluginScript);
                                }
                                if (!TextUtils.isEmpty(nativeBridgeScript) && !nativeBridgeScript.equals("null")) {
                                    ViewUtils.injectScript(webViewRef.get(), nativeBridgeScript);
                                }
                            }
                        } catch (Exception e) {
                            AbbiLog.error("failed to handle with function run " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            AbbiLog.error("failed to inject all scripts " + e.getMessage());
        }
    }


    /**
     * Marks timers enabled before asking the page so later ticks do not send the request again,
     * then replaces the flag with whether the page answered "true"; a null answer makes equals
     * throw, and the catch turns that into false.
     */
    private void enableTimers() {
        if (timersEnabled) {
            return;
        }
        timersEnabled = true;
        evaluateScript("enableTimers", true, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    timersEnabled = s.equals("true");
                } catch (Exception e) {
                    AbbiLog.error(e.toString());
                    timersEnabled = false;
                }
            }
        });
    }

    /**
     * Snapshots the current WebView reference and bridge so the asynchronous callback acts on the
     * ones being killed: webViewRef is cleared only if setWebView has not replaced it meanwhile,
     * and the snapshotted bridge is told it was unloaded.
     */
    private void killBridge() {
        final WeakReference<WebView> killedRef = webViewRef;
        final WMJsBridgeInterface killedBridge = bridgeInterface;
        evaluateScript("killBridge", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                AbbiLog.debug("killBridge: " + s);
                if (webViewRef == killedRef) {
                    webViewRef = null;
                }
                if (killedBridge != null) {
                    killedBridge.onBridgeUnloaded();
                }
            }
        });
    }

    /**
     * Converts the touch point with ViewUtils.toWebCoordinate, asks the page which element is
     * there, and wraps the answer in a new feature, offset by the WebView's location in the
     * window. Reports not found at once when the bridge is not ready, and also when the page
     * returns empty or "null".
     */
    public void requestElementForTouch(int x, int y, View view, @NonNull final ElementCallback callback) {
        if (!bridgeReady) {
            callback.onNotFound();
            return;
        }
        try {
            JSONObject arg = new JSONObject();
            x = ViewUtils.toWebCoordinate(x);
            y = ViewUtils.toWebCoordinate(y);
            arg.put("x", x);
            arg.put("y", y);
            evaluateScript("elementDescriptionForTouch", arg, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        ElementInfo elementInfo = new ElementInfo(s, ViewLocationUtils.getLocationInWindowSafe(webViewRef));
                        FeatureElement featureelement = new FeatureElement();
                        featureelement.setDescription(new ElementDescription());
                        featureelement = attachElement(featureelement, elementInfo);
                        callback.onFound(featureelement);
                    } else {
                        callback.onNotFound();
                    }
                    AbbiLog.debug("elementDescriptionForTouch: " + s);
                }
            });
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Looks up an existing feature's stored web description in the page, sending elementKey as a
     * string along with scrollAllowed. On a match the page's answer is attached to the same
     * feature object that was passed in.
     */
    public void findElement(final long elementKey, final FeatureElement feature, boolean scrollAllowed, @NonNull final ElementCallback callback) {
        if (!bridgeReady) {
            callback.onNotFound();
            return;
        }
        JSONObject arg = new JSONObject();
        try {
            arg.put("elemDesc", feature.getDescription().getWebElemDesc().getElemDesc());
            arg.put("elemKey", Long.toString(elementKey));
            arg.put("scrollAllowed", scrollAllowed);
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
        evaluateScript("findElement", arg, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        ElementInfo elementInfo = new ElementInfo(s, ViewLocationUtils.getLocationInWindowSafe(webViewRef));
                        FeatureElement featureelement = attachElement(feature, elementInfo);
                        callback.onFound(featureelement);
                        AbbiLog.debug("found Element: " + s);
                    } else {
                        callback.onNotFound();
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.toString());
                }
            }
        });
    }

    /**
     * Same page lookup as findElement but flagged usedForSegmentation; the callback is called only
     * on a match, and nothing is reported when the bridge is not ready or no element is found.
     */
    public void findElementForSegmentation(final String elementKey, final FeatureElement feature, @NonNull final ElementCallback callback) {
        if (!bridgeReady) {
            return;
        }
        try {
            JSONObject arg = new JSONObject();
            arg.put("elemDesc", feature.getDescription().getWebElemDesc().getElemDesc());
            arg.put("elemKey", elementKey);
            arg.put("usedForSegmentation", true);


            evaluateScript("findElement", arg, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        ElementInfo elementInfo = new ElementInfo(s, ViewLocationUtils.getLocationInWindowSafe(webViewRef));
                        FeatureElement featureelement = attachElement(feature, elementInfo);
                        callback.onFound(featureelement);
                        AbbiLog.debug("found Element: " + s);
                    }
                }
            });
        } catch (JSONException e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Asks the page for the parent of the last captured element; onElement gets its info and
     * hasParent, which is true when the page omits it, while onEnd is called when the bridge is
     * not ready or no parent comes back.
     */
    public void requestParentElement(@NonNull final ViewHighlighter.ElementListener listener) {
        if (!bridgeReady) {
            listener.onEnd();
            return;
        }
        try {

            evaluateScript("parentElementDescriptionForLastCapturedElement", null, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        if (!TextUtils.isEmpty(s) && !s.equals("null")) {

                            int[] offset = ViewLocationUtils.getLocationInWindowSafe(webViewRef);
                            ElementInfo elementInfo = new ElementInfo(s, offset);

                            JSONObject json = new JSONObject(s);
                            boolean hasParent = json.optBoolean("hasParent", true);
                            listener.onElement(elementInfo, hasParent);
                        } else {
                            listener.onEnd();
                        }
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                    AbbiLog.debug("elementDescriptionForTouch: " + s);

                }
            });
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Counts listeners per element key: the page is asked to track only when the first listener
     * for a key is added, so later listeners share one page-side tracker. Elements without a key
     * are ignored.
     */
    public void trackElement(ElementInfo element, @NonNull WMJsBridgeInterface.ElementListener listener) {
        if (!bridgeReady || element == null) {
            return;
        }
        try {
            String key = element.getElemKey();
            if (key == null) {
                return;
            }
            if (bridgeInterface.getElementListenersCount(key) == 0) {
                evaluateScript("trackElement", element.toJsonKeys(), null);
            }
            bridgeInterface.addElementListener(key, listener);
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * Counterpart of trackElement: the listener is removed first, and the page stops tracking only
     * when no listeners remain for the key.
     */
    public void untrackElement(String key, @NonNull WMJsBridgeInterface.ElementListener listener) {
        if (!bridgeReady) {
            return;
        }
        try {
            bridgeInterface.removeElementListener(key, listener);
            if (key != null && bridgeInterface.getElementListenersCount(key) == 0) {
                JSONObject arg = new JSONObject();
                arg.put("elemKey", key);
                evaluateScript("untrackElement", arg, null);
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }


    /**
     * Ignores null and the view already set. A new view gets a fresh bridge interface and reset
     * ready and timer flags, so the poll must detect the bridge again; listeners held by the
     * previous bridge interface are not carried over.
     */
    public void setWebView(WebView webView) {
        if (webView == null || (webViewRef != null
                && webView == webViewRef.get())
                ) {
            return;
        }
        webViewRef = new WeakReference<>(webView);
        bridgeInterface = new WMJsBridgeInterface(webView);
        bridgeReady = false;
        timersEnabled = false;
        configureWebView();
    }


    /**
     * Sent whether or not the bridge is ready; the result is only logged.
     */
    public void setCaptureClicks(final boolean captureClicks) {
        try {
            evaluateScript("captureClicks", captureClicks, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        AbbiLog.debug("captureClicks set to " + captureClicks);
                    } catch (Exception e) {
                        AbbiLog.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            AbbiLog.error(e.toString());
        }
    }

    /**
     * These listener methods delegate to the current bridge interface and do nothing before
     * setWebView has created one.
     */
    public void addClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (bridgeInterface != null) {
            bridgeInterface.addClickListener(listener);
        }
    }

    public void removeClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (bridgeInterface != null) {
            bridgeInterface.removeClickListener(listener);
        }
    }

    public void addScreenListener(@NonNull WMJsBridgeInterface.ScreenListener listener) {
        if (bridgeInterface != null) {
            bridgeInterface.addScreenListener(listener);
        }
    }

    public void removeScreenListener(@NonNull WMJsBridgeInterface.ScreenListener listener) {
        if (bridgeInterface != null) {
            bridgeInterface.removeScreenListener(listener);
        }
    }

}
