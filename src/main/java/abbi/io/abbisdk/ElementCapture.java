/*
 * Builds an ElementDescription for a touched view so the view can be matched later. captureView
 * sends WebViews to an asynchronous lookup through ScreenListenerManager and handles every other
 * view synchronously with describeView. describeView uses a configured method number to pick one
 * of two forms: either it serializes a ViewHierarchyMapper, or it collects id, text, class,
 * sibling index, dialog flag, XPath, and the enclosing list's description and item position. Each
 * non-null description is stamped with the current activity name, the tracked screen and the
 * orientation. Results and failures reach the caller through CaptureListener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

public class ElementCapture {

    public interface CaptureListener {
        void onCaptured(ElementDescription description);

        void onFailed();
    }

    /**
     * Climbs from childView until its parent is listView, so the position is asked for the list's
     * direct child rather than a nested view. Any exception, such as a parent that is not a
     * ViewGroup, is logged and returns 0. A list that is neither kind also returns 0.
     */
    private static int getChildPosition(View listView, View childView) {
        try {
            ViewGroup parent = (ViewGroup) childView.getParent();
            while (parent != null && listView != parent) {
                childView = parent;
                parent = (ViewGroup) childView.getParent();
            }
            if (listView instanceof AdapterView) {
                return ((AdapterView) listView).getPositionForView(childView);
            } else if (listView instanceof RecyclerView || ViewUtils.isRecyclerView(listView)) {
                //get recycler view layout position
                Object position = listView.getClass().getMethod("getChildLayoutPosition", View.class).invoke(listView, childView);
                return (Integer) position;
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return 0;
    }

    @Nullable
    public static ElementDescription describeView(View view, boolean isInput) {
        ElementDescription descr = null;
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            // 1 stays the default when any link in the config chain is missing or throws.
            int type = 1;
            try {
                type = AppInspector.getInstance().getConfig().getFeFlags().getNative().getFeMethod();
            } catch (Exception e) {
            }
            if (type == 1) {
                ViewHierarchyMapper mapper = new ViewHierarchyMapper(view, activity, isInput);
                descr = new ElementDescription(mapper.getMapper().toJson());
            } else if (type == 2) {
                int id = view.getId();
                String screen = ViewUtils.getClassName(activity.getClass());
                String text = ViewUtils.getViewText(view);
                String className = ViewUtils.getClassName(view.getClass());
                String idText = null;
                if (id != -1) {
                    try {
                        // The name is resolved before the id is cleared below. For an id of 42 the
                        // entry name is still looked up, while the stored id becomes -1.
                        idText = view.getContext().getResources().getResourceEntryName(id);
                    } catch (Exception e) {

                    }
                }
                if (id < 100) {
                    id = -1;
                }
                int index = -1;
                if (view.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    index = parent.indexOfChild(view);
                }
                ElementDescription listDesc = null;
                View listParent = findAdapterParent(view);
                int position = -1;
                if (listParent != null) {
                    // Describes the list recursively with isInput false. Under method 2 that call
                    // can in turn include its own enclosing list.
                    listDesc = describeView(listParent, false);
                    position = getChildPosition(listParent, view);
                }
                // An absent tag means the view is not on a dialog.
                boolean isOnDialog = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null ? (Boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) : false;
                descr = new ElementDescription(screen, null, text, id, idText, className, index, isOnDialog, ViewPath.buildXPath(view), listDesc, position);
            }
            if (descr != null) {
                descr.setActivityName(ViewUtils.getClassName(activity.getClass()));
                descr.setScreen(EventTracker.getInstance().getCurrentView());
                descr.setOrientation(ViewUtils.getScreenOrientation());
            }
        } catch (Exception e) {
            descr = null;
            AbbiLog.error(e.toString());
        }
        return descr;
    }

    /**
     * Returns the nearest ancestor that is an AdapterView or a recycler view, or null if there is
     * none. The walk stops once the next parent is not a View.
     */
    private static View findAdapterParent(View view) {
        View result = null;
        if (view.getParent() != null) {
            ViewGroup child = (ViewGroup) view.getParent();
            while (child != null) {
                if (child instanceof AdapterView || child instanceof RecyclerView || ViewUtils.isRecyclerView(child)) {
                    result = child;
                    break;
                }
                if (child.getParent() == null || !(child.getParent() instanceof View)) {
                    break;
                }
                child = (ViewGroup) child.getParent();
            }
        }
        return result;
    }

    public static void captureView(int touchX, int touchY, View view, boolean isInput, CaptureListener listener) {
        if (view instanceof WebView) {
            captureWebView(touchX, touchY, ((WebView) view), listener);
        } else {
            // describeView may return null; the listener then receives onCaptured(null), not
            // onFailed.
            ElementDescription description = describeView(view, isInput);
            if (listener != null) {
                listener.onCaptured(description);
            }
        }
    }

    public static void captureWebView(int touchX, int touchY, WebView webView, final CaptureListener listener) {
        // The activity is read at request time, and this same reference is used when the callback
        // fires later.
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        ScreenListenerManager.getInstance().requestElementForTouch(touchX, touchY, webView, new ScreenListenerManager.ElementCallback() {
            @Override
            public void onFound(FeatureElement element) {
                // Only the web element description is carried over. A found element without one is
                // reported through onFailed.
                if (element != null && element.getDescription() != null && element.getDescription().getWebElemDesc() != null) {
                    ElementDescription description = new ElementDescription();
                    description.setWebElemDesc(element.getDescription().getWebElemDesc());
                    description.setActivityName(ViewUtils.getClassName(activity.getClass()));
                    description.setScreen(EventTracker.getInstance().getCurrentView());
                    description.setOrientation(ViewUtils.getScreenOrientation());
                    if (listener != null) {
                        listener.onCaptured(description);
                    }
                } else if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onNotFound() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }
}
