/*
 * Sits between the framework and the existing Window.Callback of each root view. Every callback is
 * forwarded to the callback recorded for the root view now on top, or to originalCallback when no
 * entry matches. attach() records the callbacks of all root views in entries and then installs the
 * proxy through ViewUtils. hookWindow installs it on the activity window directly, and
 * unhookWindow puts each recorded callback back and empties the list. Entries and the activity are
 * held through weak references, so a collected view or callback simply stops matching.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class WindowCallbackProxy implements Window.Callback {
  private final WeakReference<Activity> activityRef;
  /**
   * Fallback target for every callback; it starts as the activity window's callback and is
   * replaced by whatever replaceWindowCallback returns when that is non-null.
   */
  private Window.Callback originalCallback;
  /**
   * Starts with the decor view; updateEntries adds each other root view once, matched by view
   * equality.
   */
  private List<ViewCallbackEntry> entries;

  public WindowCallbackProxy(Activity activity) {
    activityRef = new WeakReference<>(activity);
    originalCallback = activity.getWindow().getCallback();
    entries = new ArrayList<>();
    // Seeding with the decor view lets getActiveCallback match the activity's own window before
    // updateEntries runs.
    entries.add(new ViewCallbackEntry(activity.getWindow().getDecorView()));
  }

  private Window.Callback getActiveCallback() {
    View currentView = ViewUtils.getTopRootView();

    // The first entry whose live view equals the top root view wins; entries whose view or
    // callback was collected never match.
    for (ViewCallbackEntry entry : entries) {
      if (entry.getView() != null && entry.getCallback2() != null && entry.getView().equals(currentView)) {
        return entry.getCallback2();
      }
    }

    return null;
  }

  private void updateEntries() {

    for (View view : ViewUtils.getRootViews()) {
      // Views tagged WALKME_VIEW are not added here, so events while one is on top fall back to
      // originalCallback.
      if (view.getTag() == null || !view.getTag().equals("WALKME_VIEW")) {
        boolean found = false;
        for (ViewCallbackEntry current : entries) {
          if (current.getView() != null && current.getView().equals(view)) {
            // A matching entry refreshes its view reference and, through updateView, its callback.
            current.updateView(view);
            found = true;
            break;
          }
        }
        if (!found) {
          ViewCallbackEntry newEntry = new ViewCallbackEntry(view);
          // An entry whose callback is this proxy is skipped, since getActiveCallback would return
          // the proxy itself and each dispatch would call back into it without end.
          if (newEntry.getCallback2() != null && newEntry.getCallback2() != this) {
            entries.add(newEntry);
          }
        }
      }
    }
  }

  public void hookWindow() {
    if (activityRef != null && activityRef.get() != null) {
      // Installs the proxy directly on the activity window; a cleared activity reference makes
      // this a no-op.
      activityRef.get().getWindow().setCallback(this);
    }
  }

  public void unhookWindow() {
    try {
      // Each live view gets its recorded callback back; a collected callback is passed as null.
      for (ViewCallbackEntry entry : entries) {
        if (entry.getView() != null) {
          ViewUtils.restoreWindowCallback(entry.getView(), entry.getCallback2());
        }
      }
      // With the list empty, getActiveCallback finds no match until attach refills it.
      entries.clear();
    } catch (Exception e) {
      AbbiLog.error(e.getMessage());
    }
  }

  protected WeakReference<Activity> getActivityRef() {
    return activityRef;
  }

  public void attach() {
    // Entries are refreshed before the proxy is installed, so they record the root views'
    // callbacks as they stood before replacement.
    updateEntries();
    Window.Callback callback = ViewUtils.replaceWindowCallback(this);
    // A null result keeps the earlier fallback instead of clearing it.
    if (callback != null) {
      originalCallback = callback;
    }
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    Window.Callback activeCallback = getActiveCallback();
    // Each boolean dispatch follows this pattern: the top root view's recorded callback, else
    // originalCallback, else false when neither exists.
    return activeCallback != null ? activeCallback.dispatchGenericMotionEvent(event) : originalCallback != null && originalCallback.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.dispatchKeyEvent(event) : originalCallback != null && originalCallback.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.dispatchKeyShortcutEvent(event) : originalCallback != null && originalCallback.dispatchKeyShortcutEvent(event);
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.dispatchPopulateAccessibilityEvent(event) : originalCallback != null && originalCallback.dispatchPopulateAccessibilityEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.dispatchTouchEvent(event) : originalCallback != null && originalCallback.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchTrackballEvent(MotionEvent event) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.dispatchTrackballEvent(event) : originalCallback != null && originalCallback.dispatchTrackballEvent(event);
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onActionModeFinished(mode);
    } else {
      // Unlike the dispatch methods, this fallback has no null check, so originalCallback must be
      // set whenever no entry matches.
      originalCallback.onActionModeFinished(mode);
    }
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onActionModeStarted(mode);
    } else {
      originalCallback.onActionModeStarted(mode);
    }
  }

  @Override
  public void onAttachedToWindow() {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onAttachedToWindow();
    } else if (originalCallback != null) {
      originalCallback.onAttachedToWindow();
    }
  }

  @Override
  public void onContentChanged() {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onContentChanged();
    } else if (originalCallback != null) {
      originalCallback.onContentChanged();
    }
  }

  @Override
  public boolean onCreatePanelMenu(int featureId, Menu menu) {
    Window.Callback activeCallback = getActiveCallback();
    // As in onActionModeFinished, the fallback here calls originalCallback without a null check.
    return activeCallback != null ? activeCallback.onCreatePanelMenu(featureId, menu) : originalCallback.onCreatePanelMenu(featureId, menu);
  }

  @Override
  public View onCreatePanelView(int featureId) {
    Window.Callback activeCallback = getActiveCallback();
    // Returns null when neither the active nor the original callback exists.
    return activeCallback != null ? activeCallback.onCreatePanelView(featureId) : originalCallback != null ? originalCallback.onCreatePanelView(featureId) : null;
  }

  @Override
  public void onDetachedFromWindow() {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onDetachedFromWindow();
    } else {
      originalCallback.onDetachedFromWindow();
    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onMenuItemSelected(featureId, item) : originalCallback != null && originalCallback.onMenuItemSelected(featureId, item);
  }

  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onMenuOpened(featureId, menu) : originalCallback != null && originalCallback.onMenuOpened(featureId, menu);
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onPanelClosed(featureId, menu);
    } else {
      originalCallback.onPanelClosed(featureId, menu);
    }
  }

  @Override
  public boolean onPreparePanel(int featureId, View view, Menu menu) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onPreparePanel(featureId, view, menu) : originalCallback != null && originalCallback.onPreparePanel(featureId, view, menu);
  }

  @Override
  public boolean onSearchRequested() {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onSearchRequested() : originalCallback.onSearchRequested();
  }

  @TargetApi(23)
  @Override
  public boolean onSearchRequested(SearchEvent searchEvent) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onSearchRequested(searchEvent) : originalCallback.onSearchRequested(searchEvent);
  }

  @Override
  public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onWindowAttributesChanged(attrs);
    } else if (originalCallback != null) {
      originalCallback.onWindowAttributesChanged(attrs);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean b) {
    Window.Callback activeCallback = getActiveCallback();
    if (activeCallback != null) {
      activeCallback.onWindowFocusChanged(b);
    } else if (originalCallback != null) {
      originalCallback.onWindowFocusChanged(b);
    }
  }

  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onWindowStartingActionMode(callback) : originalCallback.onWindowStartingActionMode(callback);
  }

  @TargetApi(23)
  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
    Window.Callback activeCallback = getActiveCallback();
    return activeCallback != null ? activeCallback.onWindowStartingActionMode(callback, type) : originalCallback.onWindowStartingActionMode(callback, type);
  }

  /**
   * Pairs a root view with the Window.Callback it had, both held weakly so entries do not keep
   * views or callbacks alive.
   */
  class ViewCallbackEntry {
    private WeakReference<View> viewRef;
    private WeakReference<Window.Callback> callbackRef;

    public ViewCallbackEntry(View view) {
      this.viewRef = new WeakReference<>(view);
      this.callbackRef = new WeakReference<>(ViewUtils.getWindowCallback(view));
    }

    public Window.Callback getCallback2() {
      return callbackRef.get();
    }

    public void updateView(View view) {
      this.viewRef = new WeakReference<>(view);
      Window.Callback callback = ViewUtils.getWindowCallback(view);
      // A view whose callback is already this proxy keeps its earlier recorded callback, so the
      // entry never points back at the proxy.
      if (callback != WindowCallbackProxy.this) {
        this.callbackRef = new WeakReference<>(callback);
      }
    }

    public View getView() {
      return viewRef.get();
    }
  }

}
