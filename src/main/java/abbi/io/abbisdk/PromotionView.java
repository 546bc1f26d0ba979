package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class PromotionView extends RelativeLayout implements EventBus2.EventBusListener {

    private WebView webView;
    private PromotionStep promotion;
    /**
     * Set once the dismiss pattern has matched; later page loads are then ignored.
     */
    private boolean dismissed;
    /**
     * Supplies the url and the dismiss pattern; when null, getUrl fills it in from the promotion's
     * canvas.
     */
    private ContentElement element;
    private WeakReference<CtaEvent.CtaListener> listenerRef;

    public PromotionView(Context context, final PromotionStep promotion, ViewStyle style, ContentElement element,
                         CtaEvent.CtaListener listener) {
        super(context);

        try {
            this.promotion = promotion;
            this.dismissed = false;
            this.element = element;
            this.listenerRef = new WeakReference<>(listener);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            Point screenPoint = ViewUtils.getScreenPoint();
            lp.width = screenPoint.x;
            lp.height = screenPoint.y;
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            setLayoutParams(lp);
            ViewFactory.applyBackground(this, (LayoutParams) getLayoutParams(), style);
            setClickable(true);

            initWebView(context);
            this.loadUrl();

            EventBus2.getInstance().register(this, "walkme.sdk.PROMOTION_DESTROYED");
        } catch (Exception e) {
            // A failure is logged, and the steps after the failing one do not run, including bus
            // registration.
            AbbiLog.error("Failed to create promotion");
        }
    }

    private void loadUrl() {
        String url = getUrl();
        if (url != null) {
            // Any URL without "http" anywhere in it gets the http scheme prepended; one starting
            // with https already contains "http" and is left alone.
            if (!url.contains("http")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context) {
        if (webView == null) {
            webView = new WebView(context);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (dismissed) {
                        return;
                    }

                    AbbiLog.debug("did finish loading url " + url);

                    if (element == null) {
                        return;
                    }

                    String redirectDismissRegex = element.getRedirectDismissRegex();

                    // matches() requires the whole URL to fit the pattern, not just a part of it.
                    if (redirectDismissRegex != null && url.matches(redirectDismissRegex)) {
                        long stepId = promotion.getPromotionId();
                        if (listenerRef != null && listenerRef.get() != null) {
                            listenerRef.get().onCtaAction(element.getCtaId(), "abbi://ok", stepId);
                        }
                        EventBus2.getInstance().post("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                        dismissed = true;
                    }
                }
            };

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);

            addView(webView);
        }
    }

    private void destroy() {
        if (webView == null) {
            return;
        }
        try {
            // Loading a blank page stops the current content before the view is paused.
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        } finally {
            // Runs even if teardown throws, so references are dropped and the bus no longer calls
            // back; the null check above makes a second call a no-op.
            webView = null;
            listenerRef = null;
            EventBus2.getInstance().unregister(this);
        }
    }

    private String getUrl() {
        if (this.element == null) {

            // Takes the first widget of type "url" reached while iterating the groups; with none,
            // the result is null and loadUrl loads nothing.
            for (WidgetGroup group : promotion.getCanvas().values()) {
                for (ContentElement element : group.getWidgets()) {
                    if (element.getType().equals("url")) {
                        this.element = element; // its dismiss pattern applies to the pages loaded
                        return element.getUri();
                    }
                }
            }
        } else {
            return element.getUri();
        }

        return null;
    }

    @Override
    public void onBusEvent(String event, Bundle data) {
        // Bundle.getLong returns 0 when the key is absent, so only events carrying this
        // promotion's id trigger destroy.
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(event) && data != null
                && data.getLong("promotion_id") == promotion.getPromotionId()) {
            destroy();
        }
    }
}
