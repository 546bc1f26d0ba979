/*
 * Lets a user walk up from a touched view through its ancestors, reporting each step's view or
 * frame to a HighlightListener. start records the touched view, and stepForward and stepBack
 * change depth, the number of parent steps from it, then re-resolve the target. Native views are
 * found by climbing the parent chain; web content is tracked as ElementInfo entries fetched from
 * ScreenListenerManager and cached by depth. setPath and initialize keep currentPath describing
 * the current target, and stopDepth records the topmost reachable level once reached.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewHighlighter {
    /**
     * A weak reference, so the highlighter does not keep the view from being garbage collected; a
     * cleared reference is treated as nothing to highlight.
     */
    private WeakReference<View> viewRef;
    private ElementDescription currentPath;
    private int depth;
    private HighlightListener listener;
    /**
     * -1 means no top level is known yet; otherwise it is the depth beyond which no further
     * ancestor exists.
     */
    private int stopDepth = -1;
    /**
     * Web elements indexed by depth: index 0 is the touched element, and each later entry is the
     * parent fetched after the one before it.
     */
    private List<ElementInfo> elements;

    public interface ElementListener {
        void onElement(ElementInfo element, boolean isInPath);
        void onEnd();
    }

    public interface HighlightListener {
        void onHighlight(View view, RectF rect, boolean isInPath);
        void onEnd();
    }

    public ViewHighlighter(HighlightListener listener) {
        this.listener = listener;
        elements = new ArrayList<>();
    }

    /**
     * Climbs depth parents from the touched view and returns null if the chain ends early; a
     * WebView or cleared reference is returned as is without climbing.
     */
    private View findView(boolean advance) {
        View v = viewRef.get();
        if(v == null || v instanceof WebView) {
            if(advance) {
                listener.onHighlight(v, null, true);
            }

            return v;
        }

        try {
            for (int i = 0; i < depth; i++) {
                if (v != null && v.getParent() != null) {
                    v = (View) v.getParent();
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }



        // A view with no View parent marks this depth as the top, so canGoDeeper turns false here.
        boolean canGoDeeperInner = v.getParent() != null && v.getParent() instanceof View;
        if (!canGoDeeperInner) {
            stopDepth = depth;
        }

        if (advance) {
            listener.onHighlight(v, null, true);
        }

        return v;
    }

    /**
     * Reuses a cached element when depth is inside elements, otherwise requests the next parent
     * and appends it. Example: after start cached element 0, stepForward makes depth 1 with size
     * 1, so a parent is requested and stored at index 1; a later stepBack then stepForward reads
     * index 1 from the cache.
     */
    private void advance() {
        if (viewRef.get() != null) {
            if (depth < elements.size()) {
                ElementInfo currentElement = elements.get(depth);
                boolean isInPath = stopDepth == -1 || depth < stopDepth;
                setPath(currentElement, isInPath);

                RectF rect = currentElement.getFrame();
                listener.onHighlight(null, rect, true);
            } else {
                ScreenListenerManager.getInstance().requestParentElement(new ElementListener() {
                    @Override
                    public void onElement(ElementInfo element, boolean isInPath) {
                        if(element == null) return;

                        setPath(element, isInPath);
                        elements.add(element);

                        RectF rect = element.getFrame();
                        listener.onHighlight(null, rect, true);
                    }

                    @Override
                    public void onEnd() {
                        listener.onEnd();
                    }
                });
            }

            viewRef.get();
        }
    }

    /**
     * Replaces currentPath with a fresh description of the given web element, tagged with the
     * current activity's class name and EventTracker's current view; a false isInPath fixes
     * stopDepth at the current depth.
     */
    public void setPath(ElementInfo element, boolean isInPath) {
        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

        currentPath = new ElementDescription();
        currentPath.setWebElemDesc(element);
        if (currentActivity != null) {
            currentPath.setActivityName(currentActivity.getClass().getCanonicalName());
        }
        currentPath.setScreen(EventTracker.getInstance().getCurrentView());

        if (!isInPath) {
            stopDepth = depth;
        }
    }

    /**
     * Sets depth to 0 but leaves stopDepth and elements as they were; reset clears those.
     */
    public void start(View view, int touchX, int touchY, boolean in) {
        viewRef = new WeakReference<>(view);
        depth = 0;

        if(view instanceof WebView) {
            // The touch point is made relative to the WebView: a touch at (500, 800) on a WebView
            // at screen position (0, 200) becomes (500, 600).
            int[] toplocation= new int[2];
            view.getLocationOnScreen(toplocation);
            ScreenListenerManager.getInstance().requestElementForTouch(touchX-toplocation[0], touchY-toplocation[1], view, new ScreenListenerManager.ElementCallback() {
                @Override
                public void onFound(FeatureElement f) {
                    try {
                        if(f == null) return;
                        setPath(f.getDescription().getWebElemDesc(), true);
                        // With in true the found element is added to the cache (entry 0 after a
                        // reset); otherwise the cache is emptied.
                        if (in) {
                            elements.add(f.getDescription().getWebElemDesc());
                        } else{
                            elements.clear();
                        }
                        RectF rect = f.getDescription().getWebElemDesc().getFrame();
                        listener.onHighlight(null, rect, in);
                    }catch(Exception e) {

                    }
                }

                @Override
                public void onNotFound() {
                    listener.onEnd();
                }
            });

        } else {
            boolean canGoDeeper = view.getParent() != null && view.getParent() instanceof View;
            if (!canGoDeeper) {
                stopDepth = depth;
            }
            listener.onHighlight(view, null, in);
        }

    }

    /**
     * Returns false when nothing was started, the view is gone, a WebView has no resolved path
     * yet, or the climb runs out of parents; for native views currentPath is rebuilt from the view
     * at the current depth.
     */
    public boolean initialize() {
        if (viewRef == null ||
                viewRef.get() == null ||
                (viewRef.get() instanceof WebView &&
                        currentPath == null)) return false;

        View v = findView(false);
        if (v == null) return false;

        if (v instanceof WebView) {
            return true;
        } else {
            try {
                currentPath = ElementCapture.describeView(v, true);
            } catch (Exception e) {
                AbbiLog.error(e.toString());
                return false;
            }

            return true;
        }
    }

    public View getView() {
        return findView(false);
    }

    public ElementDescription getCurrentPath() {
        return currentPath;
    }

    /**
     * Moves one level up, using the web path once currentPath holds a web element description and
     * the native parent chain otherwise; canGoDeeper tells whether a next level is known to exist.
     */
    public void stepForward() {
        depth += 1;
        if(currentPath != null && currentPath.hasWebElemDesc()){
            advance();
        } else {
            findView(true);
        }
    }

    public void stepBack() {
        depth -= 1;
        if(currentPath != null && currentPath.hasWebElemDesc()){
            advance();
        } else {
            findView(true);
        }
    }

    public int getDepth() {
        return depth;
    }

    public boolean canGoDeeper() {
        return stopDepth == -1 || depth < stopDepth;
    }

    /**
     * Clears everything start and the steps built up, including the element cache and the known
     * top depth.
     */
    public void reset() {
        viewRef = null;
        currentPath = null;
        depth = 0;
        stopDepth = -1;
        elements.clear();
    }
}
