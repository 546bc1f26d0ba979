/*
 * Finds the on-screen view that a FeatureElement describes and can report whether it is visible,
 * scrolling it into view when asked. locateElement picks a strategy by the description's version:
 * version 1 goes to ViewFinder and version 2 to findElement. findElement tries an id lookup first,
 * then a search by class and text with xpath tie-breaking, then a direct xpath walk. For list
 * items it first resolves the list and narrows to the item through findInGroup. Scroll helpers
 * post their work to the main looper and share the static scrolling flag so that only one scroll
 * is scheduled at a time.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ElementFinder class is responsible for locating and retrieving UI elements within an application's view hierarchy.
 * It supports various methods to find elements based on their descriptions, handles scrolling and visibility checks,
 * and can operate asynchronously to provide element information through callbacks.
 */
public class ElementFinder {

  /**
   * Set when a scroll has been scheduled and cleared by the posted runnable, or at once when no
   * scrollable ancestor is found. findInAdapterView and scrollParentsToView skip scheduling while
   * it is true, so repeated lookups do not stack scroll requests.
   */
  private static boolean scrolling = false;

  /**
   * Returns null when nothing matches or any exception is thrown, because every exception is
   * logged and swallowed by the outer catch. A non-null result comes only from one of the early
   * returns.
   */
  private static ElementResult findElement(FeatureElement featureElement, boolean scrollIntoView) {

    ElementResult result = null;
    try {
      AbbiLog.debug("FE: using V2 with desc: " + featureElement);

      // The dialog's root is used only when the description is marked as on a dialog and a dialog
      // is actually showing; otherwise the search runs from the regular root view.
      View rootView = featureElement.getDescription() != null && featureElement.getDescription().isOnDialog() && ViewUtils.isDialogShowing() ? ViewUtils.getDialogRootView() : ViewUtils.getRootView();

      if (rootView != null && featureElement.getDescription() != null) {
        ElementDescription description = featureElement.getDescription();
        ElementFilter filter = featureElement.getFlags();
        // A null description text becomes "", so a view whose text is null matches a description
        // without text in the equals checks further down.
        String text = description.getText() != null ? description.getText() : "";

        boolean ignoreId = false;
        boolean ignoreText = false;
        boolean ignoreClass = false;
        String matchText = null;
        boolean powerModeEnabled = false;

        // Power mode changes how ties between several candidates are broken: it picks the nearest
        // path by edit distance instead of requiring an exact xpath match. If the state lookup
        // fails, power mode stays off.
        try {
          powerModeEnabled = StateManager.getInstance().isActive();
        } catch (Exception e) {
          AbbiLog.error(e.getMessage());
        }

        if (filter != null && filter.getNative() != null) {
          ignoreId = filter.getNative().isIgnoreId();
          ignoreText = filter.getNative().isIgnoreText();
          ignoreClass = filter.getNative().isIgnoreClassName();
          // An empty regex is treated as no regex, so matchText stays null and no pattern check is
          // applied.
          if (!TextUtils.isEmpty(filter.getNative().getTextMatchRegex())) {
            matchText = filter.getNative().getTextMatchRegex();
          }
        }

        // The recursive call passes null flags, so the list container is located with default
        // matching. findInGroup then narrows to the item. If the item is a ViewGroup, it becomes
        // the new root for the rest of this search. If the list itself is not found, the search
        // continues from the original root.
        if (description.getListDesc() != null) {
          ElementResult listResult = findElement(new FeatureElement(description.getListDesc(), null), scrollIntoView);
          if (listResult != null && listResult.getView() != null) {
            rootView = findInGroup((ViewGroup) listResult.getView(),
                description.getViewPositionInList(), description.getText(), filter, scrollIntoView);
            if (rootView == null) return null;
            // a leaf item (or the item holding the text) is the element itself
            if (!(rootView instanceof ViewGroup)) return new ElementResult(rootView, featureElement);
          }
        }

        View found = null;

        AbbiLog.debug("FE: Trying to find by id..");

        if (!ignoreId) {

          // View.NO_ID means the description carries no id, so the direct lookup is skipped.
          if (description.getId() != View.NO_ID) {
            found = rootView.findViewById(description.getId());
          }

          // Both lists hold one entry per level, and indexPath[i] is node i's position in its
          // parent. The loop walks up from the target's parent to the nearest ancestor with an id
          // and then descends by child positions. Example: nodes [A(id), B(no id), C], indexPath
          // [0, 2, 1]. B is skipped; A is found by id, then its child 2 is taken, then that
          // child's child 1.
          if (description.getXpath() != null && description.getXpath().getNodes() != null && description.getXpath().getNodes().size() > 1) {
            try {
              List<PathNode> downPath = description.getXpath().getNodes();
              List<Integer> indexPath = description.getXpath().getIndexPath();
              for (int i = downPath.size() - 2; i >= 0; i--) {
                PathNode node = downPath.get(i);
                if (node.getId() == View.NO_ID) {
                  continue;
                }
                View temp = rootView.findViewById(node.getId());
                for (int j = i + 1; j < indexPath.size(); j++) {
                  if (temp instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) temp;
                    temp = vg.getChildAt(indexPath.get(j));
                  }
                }
                if (temp != null) {
                  // The path candidate replaces the id result only when there is none or both
                  // share an id. This picks the right one of several views with the same id, such
                  // as repeated rows.
                  if (found == null || temp.getId() == found.getId()) {
                    found = temp;
                  }
                }
                // only the nearest ancestor with an id is tried
                break;
              }
            }catch (Exception e) {
              AbbiLog.error(e.getMessage());
            }

          }

          if (found != null) {
            // Class tags are compared case-insensitively here. ignoreClass accepts any class. An
            // id candidate that fails the class or regex check falls through to the search by type
            // instead of ending the search.
            boolean typeMatching = ignoreClass || (ViewUtils.getClassTag(found.getClass()) != null &&
                ViewUtils.getClassTag(found.getClass()).equalsIgnoreCase(description.getClassName()));

            if (typeMatching) {
              // The regex must match the whole view text, because matchesPattern uses
              // Matcher.matches.
              if (matchText == null || matchesPattern(matchText, ViewUtils.getViewText(found))) {
                AbbiLog.debug("FE: Found by id!");
                result = new ElementResult(found, featureElement);
                return result;
              }
            }
          }
        }

        AbbiLog.debug("FE: Trying to find by type..");

        // A null class name makes collectViews keep every descendant.
        String className = ignoreClass ? null : description.getClassName();
        List<View> views = collectViews((ViewGroup) rootView, className);

        List<View> foundByText = new ArrayList<>();

        // Text is compared exactly, with a null view text treated as "". The regex filter is not
        // used in this step.
        if (!ignoreText) {
          for (View view : views) {
            String s = ViewUtils.getViewText(view);
            if (text.equals(s != null ? s : "")) {
              foundByText.add(view);
            }
          }
        }else {
          foundByText.addAll(views);
        }

        // did we find exactly one element by type? then we're done here
        if (foundByText.size() == 1) {
          found = foundByText.get(0);
          AbbiLog.debug("FE: Found by type, one element: "+found);
          return new ElementResult(found, featureElement);
        } else if (foundByText.size() > 1 && description.getXpath() != null) {
          // did we find many elements, but one has the same xPath?
          AbbiLog.debug("FE: Found by type number of elements: "+foundByText);
          // -1 marks that no distance has been recorded yet, so the first checkable candidate is
          // always taken.
          int lastDistance = -1;
          found = null;
          for (View view : foundByText) {
            NodePath xpath = ViewPath.buildXPath(view);
            xpath.setCheckIndex(ignoreClass);
            String targetPath = description.getXpath().toPathString();

            if (powerModeEnabled) {
              boolean canCheck = true;
              // Candidates whose depth differs from the target's by more than 5 are skipped. For
              // example, depth 12 against a target depth of 6 is skipped.
              int depthDifference = Math.abs(xpath.getDepth() - description.getXpath().getDepth());

              if (depthDifference > 5) canCheck = false;

              if (canCheck) {
                // Views that are hidden or not yet laid out are never chosen in power mode.
                if (view.getWidth() <= 0 || view.getHeight() <= 0 || !view.isShown() || view.getVisibility() != View.VISIBLE) {
                  canCheck = false;
                }
              }

              if (canCheck) {
                int d = editDistance(xpath.toPathString(), targetPath);
                // Because the test is <=, a later candidate wins a tie. With distances 3, 2, 2 in
                // collection order, the third view is chosen.
                if (lastDistance == -1 || d <= lastDistance) {
                  lastDistance = d;
                  found = view;
                }
              }
            } else if (xpath.equals(description.getXpath())) {
              found = view;
              AbbiLog.debug("FE: Found by type with matching xPath");
              break;
            }
          }
          if (found != null) {
            return new ElementResult(found, featureElement);
          }
        }

        // still nothing?
        AbbiLog.debug("FE: Trying to find by xPath..");
        // When class is ignored, the walk uses only child positions; otherwise each level must
        // match both class tag and same-class index.
        if (description.getXpath() != null) {
          // try to find by xPath
          if (ignoreClass) {
            found = ViewPath.findByIndexPath(rootView, description.getXpath());
          } else {
            found = ViewPath.findByXPath(rootView, description.getXpath());
          }

          if (found != null) {
            if (ignoreText) {
              AbbiLog.debug("FE: Found by xPath with ignore text");
              return new ElementResult(found, featureElement);
            }
            String s = ViewUtils.getViewText(found);
            // The regex is tried before exact text. A view found by xpath that passes neither
            // check is dropped, so the method returns null.
            if (matchText != null && matchesPattern(matchText, s)) {
              AbbiLog.debug("FE: Found by xPath with matching text: "+matchText);
              return new ElementResult(found, featureElement);
            }
            if (text.equals(s != null ? s : "")) {
              AbbiLog.debug("FE: Found by xPath with identical text: "+text);
              return new ElementResult(found, featureElement);
            }
          }

        }
      }

    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
    }

    return result;
  }

  /**
   * On an exception, the fallback treats position as an index among the currently attached
   * children rather than as an adapter position. Scrolling is requested only when nothing was
   * found. The scroll runs asynchronously, so this call still returns null and a later lookup can
   * find the item.
   */
  private static View findInRecyclerView(final RecyclerView recyclerView, final int position, String text, ElementFilter elementFilter, boolean scrollIntoView) {

    View found = null;

    try {

      try {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
          found = holder.itemView;
        }
      } catch (Exception e) {
        if (position < recyclerView.getChildCount()) {
          found = recyclerView.getChildAt(position);
        }
      }

      if (elementFilter == null || elementFilter.getNative() == null || !elementFilter.getNative().isIgnoreText()) {

        // If the item at the position does not show the expected text, the whole list is searched
        // for that text. This keeps the match when the list has been reordered.
        if (!TextUtils.isEmpty(text) && !ViewUtils.matchesText(found, text)) {
          final View textView = ViewUtils.findViewByText(text, recyclerView);
          if (textView != null)
            found = textView;
        }
      }

      if (found == null) {
        if (scrollIntoView) {
          scrollRecyclerTo(recyclerView, position);
        }
      }
    } catch (Exception e) {
      AbbiLog.error("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
      found = null;
    }

    return found;
  }

  /**
   * AdapterView is checked first. Any other group returns null, which makes findElement return
   * null for the list description.
   */
  private static View findInGroup(ViewGroup group, int position, String text, ElementFilter elementFilter, boolean scrollIntoView) {

    if (group instanceof AdapterView) {
      return findInAdapterView((AdapterView) group, position, text, elementFilter, scrollIntoView);
    }

    if (group instanceof RecyclerView || ViewUtils.isListContainer(group)) {
      return findInRecyclerView((RecyclerView) group, position, text, elementFilter, scrollIntoView);
    }

    return null;
  }

  @Nullable
  private static View findInAdapterView(final AdapterView adapterView, final int position, String text, ElementFilter elementFilter, boolean scrollIntoView) {
    // The item view is looked up by position first, then corrected by text unless the filter
    // ignores text.
    View found = ViewUtils.getItemView(position, adapterView);

    if (elementFilter == null || elementFilter.getNative() == null || !elementFilter.getNative().isIgnoreText()) {

      if (!TextUtils.isEmpty(text) && !ViewUtils.matchesText(found, text)) {
        final View textView = ViewUtils.findViewByText(text, adapterView);
        if (textView != null)
          found = textView;
      }
    }

    if (found == null) {
      // When no view is found, the selected view is used if its position is the one asked for.
      // Otherwise a single scroll is scheduled; the flag is cleared as soon as the scroll starts,
      // not when it finishes.
      if (adapterView.getSelectedItemPosition() == position) {
        found = adapterView.getSelectedView();
      } else {
        if (!scrolling && scrollIntoView) {
          scrolling = true;
          // View calls must run on the main thread, so the scroll is posted to the main looper.
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (adapterView instanceof AbsListView) {
                ((AbsListView) adapterView).smoothScrollToPosition(position);
              } else {
                adapterView.setSelection(position);
              }
              scrolling = false;
            }
          });
        }
      }
    }

    return found;
  }

  /**
   * Only direct children of parent are checked, and the first AppBarLayout among them is returned.
   * The class is loaded by name, so without the material library the result is null.
   */
  private static Object findAppBarLayout(ViewGroup parent) {

    Object appBar = null;
    try {
      Class appBarLayoutClass = null;
      try {
        appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
      } catch (Throwable ignore) {
      }

      if (appBarLayoutClass == null) {
        try {
          appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
        } catch (Throwable ignore) {
        }
      }

      if (appBarLayoutClass != null) {
        if (parent != null) {
          for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (appBarLayoutClass.isInstance(child)) {
              appBar = child;
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
    }

    return appBar;
  }

  /**
   * Collects views depth-first in pre-order and excludes the root itself. Class tags are compared
   * case-sensitively here, unlike in the id check.
   */
  private static List<View> collectViews(ViewGroup root, String className) {
    List<View> elements = new ArrayList<>();
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      boolean add = true;

      if (className != null) {
        String classTag = ViewUtils.getClassTag(child.getClass());
        add = (classTag != null && classTag.equals(className));
      }

      if (add) {
        elements.add(child);
      }

      if (child instanceof ViewGroup) {
        elements.addAll(collectViews((ViewGroup) child, className));
      }
    }

    return elements;
  }

  /**
   * Asynchronously executes an element locator.
   */
  public static void findAsync(final FeatureElement featureElement, final boolean scrollIntoView, final Callback callback) {

    // The feature id must be numeric. A NumberFormatException is thrown to the caller, because it
    // happens before any callback is registered.
    final long id = Long.parseLong(featureElement.getId());
    ScreenListenerManager.getInstance().findElement(id, featureElement,
        scrollIntoView, new ScreenListenerManager.ElementCallback() {

          @Override
          public void onNotFound() {
            if (callback != null) {
              callback.onResult(null);
            }
          }

          @Override
          public void onFound(FeatureElement element) {
            try {
              // Only descriptions carrying web element details are resolved further; all others
              // report null to the callback.
              ElementInfo stepDetails = element.getDescription().getWebElemDesc();
              if (stepDetails != null) {
                Point screenSize = ViewUtils.getScreenSize();
                RectF featureFrame = stepDetails.getFrame();

                // RectF.intersect narrows screen to the overlap with the frame, so screen's area
                // afterwards is the visible part. Example: with a 1000x1000 frame, a 200x400
                // overlap (80000) is below 100000, so the element counts as not visible.
                RectF screen = new RectF(0, 0, screenSize.x, screenSize.y);
                boolean intersect = screen.intersect(featureFrame);
                // visible part smaller than a tenth of the element's frame
                boolean window = screen.intersect(featureFrame) &&
                    screen.width()*screen.height() < (featureFrame.width()*featureFrame.height() * 0.1);
                boolean isVisible = intersect && !window;

                element.getDescription().setWebElemDesc(stepDetails);

                // Native visibility checking is off here; visibility comes from the frame test and
                // from getVisibleState being 0.
                ElementResult result = locateElement(
                    AppInspector.getInstance().getCurrentActivity(),
                    element, scrollIntoView, false);

                if (result != null) {
                  boolean visibleState = stepDetails.getVisibleState() == 0 && isVisible;
                  result.setVisible(visibleState);
                }

                if (callback != null) {
                  callback.onResult(result);
                }
                return;
              }


              if (callback != null) {
                callback.onResult(null);
              }
            } catch (Exception e) {
              AbbiLog.error(e.toString());
              if (callback != null) {
                callback.onResult(null);
              }
            }
          }
        });
  }

  /**
   * Attempts to find element on screen and optionally checks its visibility.
   */
  public static ElementResult locateElement(Activity activity, FeatureElement featureElement, boolean shouldScroll, boolean checkVisibility) {
    ElementResult result = null;
    try {
      // Versions other than 1 and 2 leave result null. Version 1 is always wrapped, even when
      // ViewFinder found no view.
      if (featureElement.getDescription().getVersion() == 1) {
        ViewFinder helper = new ViewFinder(activity, featureElement, shouldScroll);
        result = new ElementResult(helper.getFoundView(), featureElement);
      } else if (featureElement.getDescription().getVersion() == 2) {
        result = findElement(featureElement, shouldScroll);
      }

      // When shouldScroll is true, the visibility check may also schedule a scroll toward the
      // view.
      if (checkVisibility && result != null && result.getView() != null) {
        boolean isVisible = isViewDisplayed(result.getView(), shouldScroll);
        result.setVisible(isVisible);
      }

    } catch (Exception e) {
      AbbiLog.logException(e);
      result = null;
    }
    return result;
  }

  private static void scrollRecyclerTo(RecyclerView recyclerView, final int position) {
    try {
      recyclerView.smoothScrollToPosition(position);
    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
    }
  }

  /**
   * Walks up the ancestors and stops at the first ScrollView or NestedScrollView. Any
   * CoordinatorLayout met before that only gets its app bar collapsed, and the walk continues. The
   * flag stays set when a scroll was scheduled, because the posted runnable clears it.
   */
  private static void scrollParentsToView(View child) {
    if (!scrolling) {
      scrolling = true;
      try {
        ViewParent parent = child.getParent();

        boolean isParentTypeSet = false;

        Class coordinatorClass = null;
        try {
          coordinatorClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
        } catch (Throwable ignore) {
        }

        if (coordinatorClass == null) {
          try {
            coordinatorClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
          } catch (Throwable ignore) {
          }
        }

        while (parent != null) {

          if (parent instanceof ScrollView) {
            isParentTypeSet = true;
            scrollGroupTo((ScrollView) parent, child);
          }

          if (parent instanceof NestedScrollView) {
            isParentTypeSet = true;
            collapseAppBar((View) parent, child);
          }

          // The collapse is requested without a target view, because no nested scrolling child is
          // known at this level.
          if (!isParentTypeSet && coordinatorClass != null && coordinatorClass.isInstance(parent)) {
            Object appBarLayout = findAppBarLayout((ViewGroup) parent);
            collapseAppBarReflectively(null, appBarLayout, parent);
          }

          if (isParentTypeSet) {
            break;
          }
          parent = parent.getParent();
        }
        if (!isParentTypeSet) scrolling = false;
      } catch (Exception e) {
        AbbiLog.error(e.getMessage());
        scrolling = false;
      }
    }

  }

  /**
   * Reaches the AppBarLayout behavior through getLayoutParams and getBehavior, then posts
   * onNestedPreScroll with a dy of 1000 to the main thread to push the app bar up. Any lookup or
   * call failure is only logged at debug level.
   */
  private static void collapseAppBarReflectively(final View target, Object appBarLayoutObject, final Object coordinatorLayoutObject) {
    try {
      Class appBarLayoutClass = null;
      try {
        appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
      } catch (Throwable ignore) {
      }

      if (appBarLayoutClass == null) {
        try {
          appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
        } catch (Throwable ignore) {
        }
      }

      if (appBarLayoutClass != null) {
        if (appBarLayoutObject != null && coordinatorLayoutObject != null
            && appBarLayoutClass.isInstance(appBarLayoutObject)) {

          final View appBarLayout = (View) appBarLayoutObject;

          Method getLayoutParams = appBarLayoutObject.getClass().getMethod("getLayoutParams");
          getLayoutParams.setAccessible(true);

          Object appBarLayoutParamObj = getLayoutParams.invoke(appBarLayoutObject);
          if (appBarLayoutParamObj != null) {
            Method getBehavior = appBarLayoutParamObj.getClass().getMethod("getBehavior");
            getBehavior.setAccessible(true);

            final Object behavior = getBehavior.invoke(appBarLayoutParamObj);
            if (behavior != null) {

              // The method is looked up with the coordinator's runtime class as the first
              // parameter type, so the lookup throws when no public method has that exact
              // signature.
              final Method onNestedPreScroll = behavior.getClass().getMethod("onNestedPreScroll", coordinatorLayoutObject.getClass(), View.class, View.class, int.class, int.class, int[].class);
              onNestedPreScroll.setAccessible(true);
              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(new Runnable() {
                @Override
                public void run() {
                  try {
                    onNestedPreScroll.invoke(behavior, coordinatorLayoutObject, appBarLayout, target, 0, 1000, new int[2]);
                  } catch (Exception e) {
                    AbbiLog.debug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
                  }
                }
              });
            }
          }
        }
      }
    } catch (Exception e) {
      AbbiLog.debug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
    }
  }

  /**
   * Only ScrollView and NestedScrollView are actually scrolled. For any group the runnable still
   * clears the scrolling flag, which ends the scroll started by scrollParentsToView.
   */
  private static void scrollGroupTo(final ViewGroup group, View child) {
    final Point position = pointRelativeTo(group, child);
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {

        if (group instanceof ScrollView) {
          group.scrollTo(0, position.y);
        } else if (group instanceof NestedScrollView) {
          group.scrollTo(0, position.y);
        }

        scrolling = false;
      }
    });
  }

  /**
   * Treats the last view intersecting this view's visible rectangle as the topmost one and
   * compares ids. An empty or null hit list counts as not topmost.
   */
  private static boolean isViewTopmost(View view, View root) {
    Rect viewRect = new Rect();
    view.getGlobalVisibleRect(viewRect);
    ArrayList<View> otherViews = ViewHitTester.findViewsIntersecting((ViewGroup) root, viewRect);
    if (otherViews != null && otherViews.size() > 0) {
      View topView = otherViews.get(otherViews.size() - 1);
      return topView.getId() == view.getId();
    }
    return false;
  }

  /**
   * Requires a laid-out, shown view. A view passes if its visible size is within 5% of its drawn
   * size, or if the root offset is smaller than the view in either axis. It must also have a
   * displayed root or be topmost. Example: a 200px-tall view with 190px visible differs by 10,
   * which is within 10.
   */
  private static boolean isViewDisplayed(View view, boolean shouldScroll) {
    try {
      if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || !view.isShown()) {
        return false;
      }

      Rect drawingRect = new Rect();
      View root = ViewUtils.getTopRootView();

      boolean rootIsDisplayed = ViewUtils.isRootDisplayed();
      Point offset = ViewUtils.getOffset(AppInspector.getInstance().getCurrentActivity(), root);

      Rect visibleRect = new Rect();
      boolean onScreen = view.getGlobalVisibleRect(visibleRect);
      view.getDrawingRect(drawingRect);

      int widthPercentage = Math.abs(drawingRect.width() - visibleRect.width());
      int heightPercentage = Math.abs(drawingRect.height() - visibleRect.height());

      if (onScreen && ((heightPercentage <= view.getHeight() * 0.05f &&
          widthPercentage <= view.getWidth() * 0.05f) || offset.x < view.getWidth()
          || offset.y < view.getHeight()) && (rootIsDisplayed ||
          isViewTopmost(view, root))) {
        return true;
      } else {
        // can't see in window
        if (shouldScroll) {
          try {
            scrollParentsToView(view);
          } catch (Exception e) {
            AbbiLog.error("Crashed while tyring to scroll. error: %s", e.getMessage());
          }
        }
      }

    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
    }
    return false;
  }

  /**
   * Compiles the pattern on every call. An invalid pattern throws, and findElement's catch turns
   * that into a null result.
   */
  private static boolean matchesPattern(String pattern, String value) {
    if (value == null) return false;

    Pattern MY_PATTERN = Pattern.compile(pattern);
    Matcher m = MY_PATTERN.matcher(value);
    return m.matches();

  }

  /**
   * Scores how far apart two path strings are with a rolling one-row dynamic program over string's
   * prefixes. Each target character builds a new row from the replace, insert and delete costs.
   * Identical strings score 0, and the scores only need to order candidates.
   */
  private static int editDistance(String string, String target) {
    int[] costs = new int[string.length() + 1];
    int n = string.length() + 1;
    for (int i = 0; i < n; i++) {
      costs[i] = i;
    }
    int m = target.length() + 1;
    for (int j = 1; j < m; j++) {
      int[] newCosts = new int[string.length() + 1];
      newCosts[0] = j - 1;
      for (int i = 1; i < n; i++) {
        int matchValue = (string.charAt(i - 1) == target.charAt(j - 1)) ? 0 : 1;
        int costReplace = costs[i - 1] + matchValue;

        int costInsert = costs[i] + 1;
        int costDelete = newCosts[i - 1] + 1;

        newCosts[i] = Math.min(Math.min(costInsert, costDelete), costReplace);
      }
      costs = newCosts;
    }
    return costs[n - 1];
  }

  /**
   * Adds each intermediate ancestor's left and top to the child's own offset until group is
   * reached. Example: child top 40 inside a layout at top 300 gives y 340. If group is not an
   * ancestor, the walk ends in a logged exception and returns the partial sum.
   */
  private static Point pointRelativeTo(ViewGroup group, View child) {
    Point point = new Point(child.getLeft(), child.getTop());
    try {
      ViewGroup parent = (ViewGroup) child.getParent();
      while (!parent.equals(group)) {
        point.x += parent.getLeft();
        point.y += parent.getTop();
        parent = (ViewGroup) parent.getParent();
      }
    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
    }
    return point;
  }

  /**
   * Finds the nearest CoordinatorLayout above the scroll view and collapses its app bar, then
   * scrolls to the child either way. Any error clears the flag so that later scrolls are not
   * blocked.
   */
  private static void collapseAppBar(View parent, View child) {
    // collapse AppBar, scroll to view
    try {
      ViewParent viewParent = null;

      Class coordinatorLayoutClass = null;
      try {
        coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
      } catch (Throwable ignore) {
      }

      if (coordinatorLayoutClass == null) {
        try {
          coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
        } catch (Throwable ignore) {
        }
      }

      if (coordinatorLayoutClass != null) {

        viewParent = parent.getParent();

        while (viewParent != null) {
          if (coordinatorLayoutClass.isInstance(viewParent)) {
            break;
          }
          viewParent = viewParent.getParent();
        }

        Object appBarLayoutObject = null;
        if (viewParent != null) {
          appBarLayoutObject = findAppBarLayout((ViewGroup) viewParent);
        }

        if (appBarLayoutObject != null) {
          collapseAppBarReflectively(parent, appBarLayoutObject, viewParent);
        }

      }

      scrollGroupTo((ViewGroup) parent, child);
    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
      scrolling = false;
    }
  }

  /**
   * Interface for receiving the result of an element search.
   */
  public interface Callback {
    /**
     * Receives null when the element was not found, when the description has no web element
     * details, or when an error occurred.
     */
    void onResult(ElementResult result);
  }

}
