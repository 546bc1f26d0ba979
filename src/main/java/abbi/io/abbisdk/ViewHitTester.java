/*
 * Hit-tests a view hierarchy to find the view under a point or the views covering a rectangle.
 * Each public method first gathers candidates with a depth-first walk. The walk skips hidden views
 * and views tagged WALKME_VIEW, and matching children replace their parent, so the list ends with
 * the most deeply nested, last-drawn matches. It then finds the candidate with the smallest
 * visible rectangle containing the target. Later candidates that are not both clickable and
 * focusable are pruned unless one of their children overlaps the target.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewHitTester {

  /**
   * Returns the last candidate left after pruning, or null when nothing under the point passes the
   * alpha and visibility filters.
   */
  public static View findTopViewAt(ViewGroup viewGroup, int x, int y) {
    ArrayList<View> results = collectViewsAt(viewGroup, x, y);
    if (results.size() > 1) {
      int outsideIndexToRemove = -1;
      Rect smallestContainerBound = null;
      for (int i = 0; i < results.size(); i++) {
        View view = results.get(i);
        Rect theRect = new Rect();
        view.getGlobalVisibleRect(theRect);
        if (theRect.contains(x, y)) {
          // The area comparison keeps the first of equal-sized rectangles; for a 100x100 and a
          // 40x40 view that both contain the point, the 40x40 view's index is kept.
          if (smallestContainerBound == null || theRect.height() * theRect.width() < smallestContainerBound.height() * smallestContainerBound.width()) {
            smallestContainerBound = theRect;
            outsideIndexToRemove = i;
          }
        }
      }

      if (outsideIndexToRemove != -1) {
        for (int i = outsideIndexToRemove + 1; i < results.size(); i++) {
          if (i <= results.size() - 1) {
            View view = results.get(i);
            if (!view.isClickable() || !view.isFocusable()) {
              // does a child overlap the event
              if (!(view instanceof ViewGroup && hasViewAt((ViewGroup) view, x, y))) {
                results.remove(view);
                // Stepping back after a removal stops the next element, which has shifted into
                // this index, from being skipped.
                i--;
              }
            }
          }
        }
      }
    }
    return results.size() > 0 ? results.get(results.size() - 1) : null;
  }

  /**
   * Returns the whole pruned candidate list rather than a single view.
   */
  public static ArrayList<View> findViewsIntersecting(ViewGroup viewGroup, Rect touchBounds) {
    ArrayList<View> collectViewsIntersecting = collectViewsIntersecting(viewGroup, touchBounds);
    Rect smallestContainerBound = null;
    if (collectViewsIntersecting.size() > 1) {
      int outsideIndexToRemove = -1;
      for (int i = 0; i < collectViewsIntersecting.size(); i++) {
        View view = collectViewsIntersecting.get(i);
        Rect theRect = new Rect();
        view.getGlobalVisibleRect(theRect);
        if (theRect.contains(touchBounds)) {
          if (smallestContainerBound == null || theRect.height() * theRect.width() < smallestContainerBound.height() * smallestContainerBound.width()) {
            smallestContainerBound = theRect;
            outsideIndexToRemove = i;
          }
        }
      }

      if (outsideIndexToRemove != -1) {
        for (int i = outsideIndexToRemove + 1; i < collectViewsIntersecting.size(); i++) {
          if (i <= collectViewsIntersecting.size() - 1) {
            View view = collectViewsIntersecting.get(i);
            if (!view.isClickable() || !view.isFocusable()) {
              // does a child overlap the event
              if (!(view instanceof ViewGroup && hasViewIntersecting((ViewGroup) view, touchBounds))) {
                collectViewsIntersecting.remove(view);
                i--;
              }
            }
          }
        }
      }
    }

    return collectViewsIntersecting;
  }

  private static ArrayList<View> collectViewsAt(ViewGroup viewGroup, int x, int y) {
    ArrayList<View> results = new ArrayList<>();
    Rect theRect = new Rect(0, 0, 0, 0);

    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (!view.isShown() || (view.getTag() != null && view.getTag().equals("WALKME_VIEW"))) {
        AbbiLog.debug("view is invisible, or WALKME_VIEW");
        continue;
      }

      int[] xy = new int[2];
      view.getLocationOnScreen(xy);
      final int left = xy[0];
      final int top = xy[1];
      // Bounds come from screen position and full size, not the clipped visible rect, so a partly
      // scrolled-off view still matches anywhere in its full extent.
      theRect.set(left, top, left + view.getWidth(), top + view.getHeight());
      if (theRect.contains(x, y)) {
        try {
          // Views at alpha 0.3 or below are not candidates themselves, but their children are
          // still searched.
          if (view.getAlpha() > 0.3) {
            results.add(view);
          }

          if (view instanceof ViewGroup) {
            ArrayList<View> collectViewsAt = collectViewsAt((ViewGroup) view, x, y);
            if (collectViewsAt.size() > 0) {
              results.remove(view); // don't add the parent view if it has children that match
            }
            results.addAll(collectViewsAt);
          }
        } catch (Exception e) {
          AbbiLog.debug("capture contains || intersect" + e);
        }
      }
    }

    return results;
  }

  private static ArrayList<View> collectViewsIntersecting(ViewGroup viewGroup, Rect touchBounds) {
    ArrayList<View> results = new ArrayList<>();
    Rect theRect = new Rect(0, 0, 0, 0);
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (!view.isShown() || (view.getTag() != null && view.getTag().equals("WALKME_VIEW"))) {
        AbbiLog.debug("view is invisible, or WALKME_VIEW");
        continue;
      }
      view.getGlobalVisibleRect(theRect);

      // intersect() shrinks theRect to the overlap, so the contains check after it passes only
      // when the view's visible rect covers all of touchBounds: a (0,0,100,100) view tested
      // against (90,90,110,110) has its children searched but is not added itself.
      if ((theRect.intersect(touchBounds) || theRect.contains(touchBounds))) {
        try {
          if (view.getAlpha() > 0.3 && theRect.contains(touchBounds)) {
            results.add(view);
          }

          if (view instanceof ViewGroup) {
            ArrayList<View> collectViewsAt = collectViewsIntersecting((ViewGroup) view, touchBounds);
            if (collectViewsAt.size() > 0) {
              results.remove(view); // don't add the parent view if it has children that match
            }
            results.addAll(collectViewsAt);
          }
        } catch (Exception e) {
          AbbiLog.debug("capture contains || intersect" + e);
        }
      }
    }

    return results;
  }

  private static boolean hasViewAt(ViewGroup viewGroup, int x, int y) {
    boolean childHit = false;
    Rect viewGroupRect = new Rect();
    viewGroup.getGlobalVisibleRect(viewGroupRect);
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View currentView = viewGroup.getChildAt(i);
      Rect childRect = new Rect();
      currentView.getGlobalVisibleRect(childRect);
      // The child's rect is first clipped to the group's visible rect, so only the part of a child
      // inside its parent can count as a hit.
      if (childRect.intersect(viewGroupRect)) {
        if (childRect.contains(x, y)) {
          childHit = true;
          break;
        }
      }
    }
    return childHit;
  }

  private static boolean hasViewIntersecting(ViewGroup viewGroup, Rect touchBounds) {
    boolean childHit = false;
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View currentView = viewGroup.getChildAt(i);
      Rect childRect = new Rect();
      currentView.getGlobalVisibleRect(childRect);
      // Any overlap with the bounds counts, with no clipping to the parent's rect.
      if (childRect.intersect(touchBounds)) {
        childHit = true;
        break;
      }
    }
    return childHit;
  }

}
