/*
 * Detects the soft keyboard by comparing the window's visible frame with the root view height on
 * every global layout pass, and offers helpers to hide the keyboard. Each registered
 * KeyboardToggleListener gets its own instance, kept in a static map keyed by that listener, and
 * that instance attaches itself to the first child of the activity's content frame. addListener
 * replaces any earlier instance for the same listener, and removeListener detaches it from the
 * view tree and drops it from the map. The last measured height is shared statically by all
 * instances.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.graphics.Rect;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

@TargetApi(16)
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * Raw pixel height from the most recent layout pass of any instance; getKeyboardHeight returns
   * it.
   */
  private static int keyboardHeight = 0;
  private KeyboardToggleListener listener;
  private float density = 1;
  private static HashMap<KeyboardToggleListener, KeyboardVisibilityListener> listeners = new HashMap<>();
  private View contentView;

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  public KeyboardVisibilityListener(WeakReference<Activity> mActivityRef, KeyboardToggleListener listener) {
    this.listener = listener;
    contentView = ((ViewGroup) mActivityRef.get().findViewById(android.R.id.content)).getChildAt(0);
    if (contentView != null && contentView.getViewTreeObserver() != null && Build.VERSION.SDK_INT >= 16) {
      contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    density = mActivityRef.get().getResources().getDisplayMetrics().density;
  }

  public static int getKeyboardHeight() {
    return keyboardHeight;
  }

  public static void removeListener(KeyboardToggleListener listener) {
    AbbiLog.debug("KeyboardUtils() remove - KeyboardToggleListener");
    if (listeners.containsKey(listener)) {
      listeners.get(listener).removeOwnListener();
      listeners.remove(listener);
    }
  }

  public static void hideKeyboard(View view) {
    try {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    } catch (Exception ex) {
      AbbiLog.error("forceCloseKeyboard " + ex.getMessage());
    }
  }

  public static void addListener(WeakReference<Activity> activityWeakReference, KeyboardToggleListener listener) {
    AbbiLog.debug("KeyboardUtils() add - KeyboardToggleListener");
    // Removing first detaches any earlier instance for this listener, so re-adding never leaves
    // two observers calling it.
    removeListener(listener);
    listeners.put(listener, new KeyboardVisibilityListener(activityWeakReference, listener));
  }

  public static void hideKeyboardInCurrentActivity() {
    try {
      Activity activity = AppInspector.getInstance().getCurrentActivity();
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
      View view = activity.getCurrentFocus();
      if (view == null) {
        view = new View(activity);
      }
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    } catch (Exception ex) {
      AbbiLog.error("forceCloseKeyboard " + ex.getMessage());
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  private void removeOwnListener() {
    AbbiLog.debug("KeyboardUtils() remove - removeListener");
    // Clearing the callback stops a layout pass that is already queued from reporting to a removed
    // listener.
    listener = null;
    if (contentView != null && contentView.getViewTreeObserver() != null && Build.VERSION.SDK_INT >= 16) {
      contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  }

  @Override
  public void onGlobalLayout() {
    Rect r = new Rect();
    contentView.getWindowVisibleDisplayFrame(r);
    // Root height minus visible frame height: with a 2000 px root, a 1200 px visible frame and
    // density 2.5 this is 800 px, or 320 dp, which is over 200 dp, so the keyboard counts as
    // visible.
    keyboardHeight = contentView.getRootView().getHeight() - (r.bottom - r.top);
    float heightDiff = keyboardHeight / density;
    if (listener != null) {
      listener.onVisibilityChanged(heightDiff > 200);
    }
  }

  public interface KeyboardToggleListener {
    void onVisibilityChanged(boolean visible);
  }
}
