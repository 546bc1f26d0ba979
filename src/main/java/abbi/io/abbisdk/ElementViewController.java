/*
 * Shows a spotlight overlay over one captured element so it can be checked on the current screen,
 * and offers a menu to go back to the list, re-capture, refresh or stop. Construction starts a
 * main-thread polling loop that tries to locate the element every 500 ms. Elements with a web
 * descriptor are looked up asynchronously; all others are found in the current activity's views. A
 * found, visible element gets an overlay and a bubble badge, and polling stops. After six failed
 * tries a different badge is sent and polling ends. The handler, retry task and retry counter are
 * shared by the polling methods and must be set up by startPolling before retryOrGiveUp reposts.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import org.json.JSONObject;

public class ElementViewController extends WalkMeBaseFragment {

    /**
     * Element being located; refreshElement replaces it and fetchElement overwrites its element
     * info with the latest match.
     */
    private FeatureElement element;
    private ScreenElementItem elementItem;
    private Handler handler;
    private Runnable retryTask;
    /**
     * Tries still allowed in the current polling run; reset to 6 by startPolling and counted down
     * by retryOrGiveUp.
     */
    private int retriesLeft;
    private RelativeLayout overlayLayout;
    private ViewGroup container;
    /**
     * True while a main-thread post that attaches the overlay is queued, so a second call cannot
     * queue another attach.
     */
    private boolean pendingAdd = false;

    public ElementViewController(SdkSession sdk, FeatureElement element) {
        super(sdk);
        this.element = element;
        // Polling starts unless an overlay already exists and is attached to a parent.
        if ((overlayLayout != null) && (overlayLayout.getParent() == null) || (overlayLayout == null)) {
            startPolling();
        }
    }

    public ElementViewController(SdkSession sdk, String id) {
        super(sdk);
        // The element is looked up by id in the shared data store; an unknown id leaves both
        // fields null and no polling starts.
        this.elementItem = AppDataStore.getInstance().getFlow(id);
        this.element = elementItem != null ? elementItem.getElement() : null;
        if ((elementItem != null) && ((overlayLayout != null) && (overlayLayout.getParent() == null) || (overlayLayout == null))) {
            startPolling();
        }
    }

    /**
     * Turns the view's window position and size into a rectangle, e.g. a 200x80 view at (40,300)
     * gives (40,300,240,380), and shows the overlay there. Any exception is swallowed, so a view
     * that fails here simply gets no overlay.
     */
    private void applyRtlLayout(View view) {
        try {
            RectF rect = new RectF();
            int[] location = new int[2];
            view.getLocationInWindow(location);
            rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            showOverlay2(rect);
        } catch (Exception e) {
        }
    }

    /**
     * The builder is prepared on the calling thread, but the dialog is shown through a main-thread
     * post so this can be called from network callbacks.
     */
    private void showMessage(String message) {
        final Activity currentActivity = AppInspector.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, ThemeColors.dialogTheme);
        builder.setTitle(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * Builds a new full-screen, clickable layout holding a spotlight cut out at the element's
     * rectangle, sized to the activity root. Being clickable, it takes touches that would
     * otherwise reach the app. Attaching it is posted to the main thread, and the spotlight is
     * shown only after it is attached.
     */
    private void showOverlay2(final RectF elementRect) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            container = (ViewGroup) ViewUtils.getActivityRoot(activity);

            overlayLayout = new RelativeLayout(activity);
            overlayLayout.setTag("WALKME_VIEW");
            overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final Rect rect = new Rect();
            // SpotlightView takes integer bounds, so the float rectangle is rounded to the nearest
            // pixels.
            elementRect.round(rect);
            final SpotlightView mSpotlightView = new SpotlightView(activity, rect, container.getWidth(), container.getHeight(), null, true);
            overlayLayout.addView(mSpotlightView);
            overlayLayout.setClickable(true);

            // pendingAdd is cleared only inside the posted runnable, so calls made before it runs
            // do not queue another attach.
            if ((overlayLayout.getParent() == null) && !pendingAdd) {
                pendingAdd = true;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        container.addView(overlayLayout);
                        mSpotlightView.show();
                        pendingAdd = false;
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Single polling attempt for native elements: the search runs against the current activity,
     * and only a non-null, visible view counts as a hit.
     */
    private void findAndHighlightElement() {
        try {
            ElementResult elementResult = ElementFinder.locateElement(AppInspector.getInstance().getCurrentActivity(), element, false, true);
            if ((elementResult != null) && (elementResult.getView() != null) && elementResult.isVisible()) {
                applyRtlLayout(elementResult.getView());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(BubbleStateFactory.createBadge(false, false));
                    }
                });
                // Stopping here removes any queued retry; a successful attempt does not repost, so
                // the loop ends.
                stopPolling();
            } else {
                retryOrGiveUp();
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
            // An exception ends polling outright, without the give-up badge that retryOrGiveUp
            // sends.
            stopPolling();
        }
    }

    /**
     * Polling attempt for web-described elements; the lookup result arrives in a callback, which
     * either completes the search or counts as one failed try.
     */
    private void fetchElement() {
        ElementFinder.findAsync(element, false, new ElementFinder.Callback() {
            @Override
            public void onResult(ElementResult result) {
                try {
                    if (result != null) {
                        FeatureElement newElement = result.getElement();
                        if ((newElement != null) && (newElement.getDescriptor() != null) && result.isVisible()) {
                            stopPolling();
                            final ElementInfo info = newElement.getDescriptor().getElementInfo();
                            // The fresh element info is copied into the stored element, so its
                            // bounds are the ones used for the overlay just below.
                            element.getDescriptor().setElementInfo(info);

                            showOverlay2(info.getBounds());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage(BubbleStateFactory.createBadge(false, false));
                                }
                            });
                        } else {
                            retryOrGiveUp();
                        }
                    } else {
                        retryOrGiveUp();
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.toString());
                    retryOrGiveUp();
                }
            }
        });
    }

    /**
     * The menu-open event is logged first in its own try block, so a logging failure still lets
     * the dialog appear.
     */
    private void showElementMenu() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "open_element_view_menu");
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, payload);
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }

        try {
            final Activity activity = AppInspector.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeColors.dialogTheme);
            final String[] items = new String[]{
                    "Back to Items List",
                    "Re-Capture",
                    "Refresh Element",
                    "Stop Element View"
            };

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int type) {
                    try {
                        // The overlay is removed before any choice runs, and polling is stopped
                        // after it. Only "Refresh Element" starts a new polling run, inside
                        // refreshElement's asynchronous callback.
                        removeOverlay();
                        // Indexes follow the items array: 0 list, 1 re-capture, 2 refresh, 3 stop.
                        switch (type) {
                            case 0:
                                AbbiLog.debug("showElementDialog - " + items[type]);
                                showElementList();
                                break;
                            case 1:
                                pushScreen(new ElementCaptureFragment(sdk, element.getId(), true));
                                break;
                            case 2:
                                try {
                                    JSONObject payload = new JSONObject();
                                    payload.put("action", "refresh_element");
                                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, payload);
                                } catch (Exception ex) {
                                    AbbiLog.error(ex.getMessage());
                                }
                                // Sends the same badge state that register sends, while the
                                // element is searched for again.
                                sendMessage(BubbleStateFactory.createBadge(false, true));
                                refreshElement();
                                break;
                            case 3:
                                try {
                                    JSONObject payload = new JSONObject();
                                    payload.put("action", "stop_element_view");
                                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, payload);
                                } catch (Exception ex) {
                                    AbbiLog.error(ex.getMessage());
                                }
                                // The current screen is closed before the power-mode home screen
                                // is pushed.
                                closeScreen();
                                pushScreen(new PowerModeScreen(sdk));
                                break;
                        }
                        stopPolling();
                        dialog.dismiss();
                    } catch (Exception ex) {
                        AbbiLog.error(ex.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            showStyledDialogWithText(builder, "Element", element.getName());
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Fetches elements and screens for the app with the session's credentials and opens the list
     * screen; on failure an error dialog is shown. Does nothing without a session.
     */
    private void showElementList() {
        if (sdk != null) {
            new PromotionService().fetchSegmentations(sdk.getSettings().getAppId(), sdk.getSettings().getAuthToken(), new PromotionService.ElementsCallback() {
                @Override
                public void onSuccess(List<FeatureElement> elements, List<DataItem> screens) {
                    pushScreen(new ElementsScreen(sdk, elements, screens));
                }

                @Override
                public void onFailure() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("Failed to get elements and screens list");
                        }
                    });
                }
            });
        }
    }

    /**
     * Each call replaces the handler and task and resets the budget to 6 tries. The first try runs
     * 500 ms later and each failure reposts after another 500 ms, so a never-found element gives
     * up after about 3 seconds.
     */
    private synchronized void startPolling() {
        handler = new Handler(Looper.getMainLooper());
        retriesLeft = 6;
        retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null element or descriptor goes down the native-view path, and only a
                    // descriptor with a web element description uses the asynchronous lookup.
                    if ((element == null) || (element.getDescriptor() == null) || element.getDescriptor().hasWebElemDesc() == false) {
                        findAndHighlightElement();
                    } else {
                        fetchElement();
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.toString());
                }
            }
        };
        handler.postDelayed(retryTask, 500L);
    }

    /**
     * retryTask is checked instead of handler because both are set together in startPolling;
     * nulling it makes a second call do nothing.
     */
    private void stopPolling() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
    }

    /**
     * Counts down one failed try. Example: after startPolling sets 6, failures leave 5, 4, 3, 2,
     * 1, and the sixth failure reaches 0, sends the not-found badge and stops. Earlier failures
     * schedule the next try 500 ms later.
     */
    private void retryOrGiveUp() {
        retriesLeft--;
        if (retriesLeft == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sendMessage(BubbleStateFactory.createBadge(true, false));
                }
            });
            stopPolling();
        } else {
            handler.postDelayed(retryTask, 500L);
        }
    }

    /**
     * Reloads all elements from the service, rebuilds the shared flow list, and looks the element
     * up again by its id before polling restarts. An element missing from the new list, or a
     * failed request, shows a message instead.
     */
    private void refreshElement() {
        if (sdk != null) {
            new PromotionService().fetchSegmentations(sdk.getSettings().getAppId(), sdk.getSettings().getAuthToken(), new PromotionService.ElementsCallback() {

                @Override
                public void onSuccess(List<FeatureElement> elements, List<DataItem> screens) {
                    List<ScreenElementItem> screenItems = ScreenItem.convertCampaigns(elements);
                    AppDataStore.getInstance().setFlows(screenItems);
                    elementItem = AppDataStore.getInstance().getFlow(element.getId());
                    if (elementItem != null) {
                        element = elementItem.getElement();
                        startPolling();
                    } else {
                        showMessage("Element no longer available");
                    }
                }

                @Override
                public void onFailure() {
                    showMessage("Element no longer available");
                }
            });
        }
    }

    /**
     * Only an overlay that is actually attached is removed, so calling this twice or before any
     * overlay exists is harmless.
     */
    private void removeOverlay() {
        if ((overlayLayout != null) && (overlayLayout.getParent() != null)) {
            container.removeView(overlayLayout);
        }
    }

    /**
     * Becomes the bubble's listener and sends the searching badge, but only when a promotion
     * manager is available.
     */
    @Override
    public void register() {
        super.register();
        if (getPromotionManager() != null) {
            sdk.getBubble().setBubbleListener(ElementViewController.this);
            sendMessage(BubbleStateFactory.createBadge(false, true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    /**
     * Activating this screen (for example from the bubble) opens the element menu.
     */
    @Override
    public void activate() {
        super.activate();
        showElementMenu();
    }
}
