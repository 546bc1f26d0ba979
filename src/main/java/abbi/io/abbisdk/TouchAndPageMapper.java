/*
 * Keeps one shared mapper that installs itself as the touch listener on each leaf view and web
 * view in the current window tree, and in a showing dialog's tree. It also registers as the
 * page-change listener of each ViewPager it finds. Mapping runs through mapViews, called from
 * refresh or scheduleRefresh, and keeps each view's earlier touch listener in a view tag. In
 * onTouch, repeats and ignored events are dropped using a bounded queue of recent keys, a press is
 * offered to the registered MappingListeners, and unconsumed events go on to the saved listener.
 * Page changes are reported as tab transitions once scrolling settles.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class TouchAndPageMapper implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    private static TouchAndPageMapper instance;
    /**
     * Tag key holding the view's own touch listener, saved before this mapper replaces it.
     */
    private final int originalListenerKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch;
    /**
     * Tag key holding a Boolean that records whether the view was mapped from a dialog's tree.
     */
    private final int dialogKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    /**
     * Copy-on-write, so listeners can be added or removed while onTouch iterates them.
     */
    private java.util.concurrent.CopyOnWriteArrayList<MappingListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Holds at most ten recent event keys; when it is full the oldest is dropped, so a repeat is
     * only recognised within the last ten keys.
     */
    private ArrayBlockingQueue<String> recentEvents = new ArrayBlockingQueue(10);
    /**
     * Reset at the start of each mapViews walk and set when that walk meets a WebView.
     */
    private boolean webViewFound = false;
    private TouchAndPageMapper.PendingTouch pressInfo = null;
    /**
     * Held weakly, so the stored listener does not keep its owner reachable.
     */
    private WeakReference<ViewPager.OnPageChangeListener> pageListener = new WeakReference<>(null);
    /**
     * Last position from onPageSelected, read by the delayed report in onPageScrollStateChanged.
     */
    private int selectedPage = 0;

    private TouchAndPageMapper() {
    }

    /**
     * Created lazily on the first call and shared by every caller after that.
     */
    public static TouchAndPageMapper getInstance() {
        if (instance == null) {
            instance = new TouchAndPageMapper();
        }
        return instance;
    }

    /**
     * Identifies one delivery of an event to one view. For example, id 2131, event time 5000 and
     * ACTION_DOWN give 2131_5000_0; views without an id use their toString instead.
     */
    private String eventKey(View view, MotionEvent event) {
        return (view.getId() != View.NO_ID ? String.valueOf(view.getId()) : view.toString()) + "_" + event.getEventTime() + "_" + event.getAction();
    }

    private void onViewMapped(View view, boolean onDialog) {

        // Views tagged with the string WALKME_VIEW keep their listeners untouched.
        if (view.getTag() != null && view.getTag() instanceof String && view.getTag().equals("WALKME_VIEW")) {
            return;
        }

        view.setTag(dialogKey, onDialog);

        // keep the view's own touch listener so touches can be forwarded to it
        View.OnTouchListener originalListener = ViewUtils.getOnTouchListener(view);
        // Skipping a listener of this mapper's class means a remap never overwrites the saved
        // listener with the mapper itself, so the one saved on the first mapping survives.
        if (originalListener != null && originalListener.getClass() != getClass()) {
            view.setTag(originalListenerKey, originalListener);
        }

        view.setOnTouchListener(this);
    }

    private void tagChildren(ViewGroup vg, boolean onDialog) {

        // A group tagged WALKME_VIEW is skipped together with all its descendants.
        if (vg.getTag() != null && vg.getTag() instanceof String && vg.getTag().equals("WALKME_VIEW")) {
            return;
        }

        for (int i = 0; i < vg.getChildCount(); i++) {
            View childView = vg.getChildAt(i);

            if (childView instanceof ViewGroup) {

                // A WebView is mapped as a single view and its children are not walked; other
                // ViewGroups are only descended into and never get the listener themselves.
                if (childView instanceof WebView) {
                    if (AppInspector.getInstance().isDebugMode()) {
                        ScreenListenerManager.getInstance().setWebView((WebView) childView);
                    }

                    webViewFound = true;
                    onViewMapped(childView, onDialog);

                } else if (childView instanceof ViewPager) {
                    // every pager, once (the mapping runs again on each layout)
                    ((ViewPager) childView).removeOnPageChangeListener(this);
                    ((ViewPager) childView).addOnPageChangeListener(this);
                    setPageListener(this);

                    tagChildren((ViewGroup) childView, onDialog);
                } else {
                    tagChildren((ViewGroup) childView, onDialog);
                }
            } else {
                onViewMapped(childView, onDialog);
            }
        }
    }

    private boolean mapViews() {
        try {
            webViewFound = false;
            // The top root view is preferred, with the current activity's root as fallback. If
            // neither exists, nothing is mapped and true is still returned.
            ViewGroup root = (ViewGroup) ViewUtils.getTopRootView();
            if (root == null)
                root = ViewUtils.getRootView(AppInspector.getInstance().getCurrentActivity());
            if (root != null) {
                tagChildren(root, false);
                // Dialog views are walked second, with the dialog flag set to true.
                if (ViewUtils.isDialogShowing()) {
                    ViewGroup floatingDialog = (ViewGroup) ViewUtils.getDialogRootView();
                    tagChildren(floatingDialog, true);
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure during the walk is logged and reported as false; views mapped before it
            // keep their listeners.
            AbbiLog.error("error: %s", e.getMessage());
            return false;
        }
    }

    public void addListener(MappingListener listener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void setPageListener(ViewPager.OnPageChangeListener listener) {
        pageListener = new WeakReference<>(listener);
    }

    public void ignoreEvent(MotionEvent event) {
        // Marks a whole event time as ignored: onTouch skips any view and any action whose event
        // carries this time. The key is added once, and when the queue is full the oldest key is
        // removed first.
        String ignoreEventKey = "IGNORE_" + event.getEventTime();
        if (!recentEvents.contains(ignoreEventKey) && !recentEvents.offer(ignoreEventKey)) {
            recentEvents.poll();
            recentEvents.offer(ignoreEventKey);
        }
    }

    void refresh() {
        mapViews();
    }

    public void removeListener(MappingListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    void scheduleRefresh() {
        // In debug mode the tree is mapped once now and again two seconds later on the main
        // thread.
        mapViews();
        if (AppInspector.getInstance().isDebugMode()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapViews();
                }
            }, 2000);
        }
    }

    public boolean getWebViewFound() {
        return webViewFound;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectedPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The tab report waits until scrolling stops, then 100 ms more, and sends the page stored
        // by onPageSelected. For example, swiping to page 2 reports 2 after the pager settles.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventTracker.getInstance().sendTabbedViewTransition(selectedPage);
                }
            }, 100);

        }
    }

    /**
     * Snapshot of a press inside a scroll container: the view and its window location at press
     * time, compared with its location when the delay runs out.
     */
    class PendingTouch {

        private View view;
        private int[] location;
        private int startX;
        private int startY;

        public PendingTouch(View view, int[] location, int startX, int startY) {
            this.view = view;
            this.location = location;
            this.startX = startX;
            this.startY = startY;
        }

        public View getView() {
            return view;
        }

        public int[] getLocation() {
            return location;
        }
    }

    /**
     * Listeners are told of touches and of views resolved as tapped; a true return from
     * onViewTouched marks the touch as consumed.
     */
    public interface MappingListener {
        void onViewMapped(View view, boolean overlay);

        boolean onViewTouched(View view, int x, int y, boolean onDialogMode);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        String eventKey = eventKey(view, event);
        boolean used = false;
        String ignoreEventKey = "IGNORE_" + event.getEventTime();
        // A delivery already seen, or any event whose time was marked by ignoreEvent, returns
        // false without reaching the listeners or the saved listener.
        if (!recentEvents.contains(eventKey) && !recentEvents.contains(ignoreEventKey)) {

            if (!recentEvents.offer(eventKey)) {
                recentEvents.poll();
                recentEvents.offer(eventKey);
            }

            Object originalListener = view.getTag(originalListenerKey);

            // Only the press notifies listeners. Coordinates are relative to the touched view, and
            // the dialog flag passed is always true.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                for (MappingListener listener : listeners) {
                    used |= listener.onViewTouched(view, (int) event.getX(), (int) event.getY(), true);
                }

                // The tap check below runs only when no listener consumed the press and at least
                // two listeners are registered.
                if (!used && listeners.size() > 1) {
                    // views on a dialog are not checked for a scrolling parent
                    boolean scrollable = false;
                    try {
                        View parent = (View) view.getParent();
                        if (view.getTag(dialogKey) != null && (boolean) view.getTag(dialogKey)) {
                            parent = null;
                        }

                        // The walk stops at the first scroll container. A parent that is not a
                        // View ends it through the caught cast exception, leaving scrollable
                        // false.
                        while (parent != null) {
                            if (parent.isScrollContainer()) {
                                scrollable = true;
                                break;
                            }

                            parent = (View) parent.getParent();
                        }
                    } catch (Exception e) {
                    }

                    if (scrollable) {
                        // wait a moment to tell a tap from the start of a scroll
                        pressInfo = new PendingTouch(view,
                                ViewLocationUtils.getLocationInWindow(view),
                                (int) event.getX(),
                                (int) event.getY());
                        // The handler runs on the calling thread's looper. The runnable reads
                        // pressInfo when it fires, so a newer press stored in the meantime is the
                        // one checked.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean onDialog = false;
                                int[] location = ViewLocationUtils.getLocationInWindow(pressInfo.getView());
                                int startDiffX = location[0] - pressInfo.getLocation()[0];
                                int startDiffY = location[1] - pressInfo.getLocation()[1];

                                // Movement under 10 px on both axes counts as a tap. For example,
                                // a view that moved from y 400 to y 380 differs by 20, so it is
                                // reported with false.
                                if (Math.abs(startDiffX) < 10 && Math.abs(startDiffY) < 10) {
                                    onDialog = true;
                                }
                                for (MappingListener listener : listeners) {
                                    listener.onViewMapped(pressInfo.getView(), onDialog);
                                }
                            }
                        }, 100);
                    } else {
                        // Outside a scroll container the press is reported as a tap at once.
                        for (MappingListener listener : listeners) {
                            listener.onViewMapped(view, true);
                        }
                    }
                }
            }

            // Every action, not only the press, is forwarded to the saved listener unless a
            // listener consumed it. Its result becomes the return value, and its failures are
            // logged.
            if (!used) {
                try {
                    if (originalListener instanceof View.OnTouchListener) {
                        View.OnTouchListener listener = (View.OnTouchListener) originalListener;
                        if (listener != this) {
                            used |= listener.onTouch(view, event);
                        }
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        }


        return used;
    }
}
