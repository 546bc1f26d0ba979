/*
 * Static helpers that read a view's window or screen coordinates and test whether the view is
 * attached or has its top-left corner on screen.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import androidx.core.view.ViewCompat;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class ViewLocationUtils {

  public static boolean isViewOnScreen(Context context, View view) {
    boolean isVisible = false;
    if (view != null) {
      Point screenSize = new Point();
      try {
        if (context != null) {
          WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
          windowManager.getDefaultDisplay().getSize(screenSize);
        }
      } catch (Exception e) {
        // An exception from the window manager makes the view count as off screen.
        return isVisible;
      }
      int[] loc = new int[2];
      view.getLocationOnScreen(loc);
      Point size = ViewUtils.getScreenSize();
      // Only the top-left corner is tested against ViewUtils.getScreenSize, so a view that starts
      // on screen but extends past its edge still counts as visible.
      if (loc[0] >= 0 && loc[0] < size.x && loc[1] >= 0 && loc[1] < size.y) {
        isVisible = true;
      }
    }

    return isVisible;
  }


  public static int[] getLocationInWindow(View view) {
    int[] loc = new int[2];
    view.getLocationInWindow(loc);
    return loc;
  }

  public static int[] getLocationInWindowSafe(WeakReference<? extends View> view) {
    if (view != null && view.get() != null) {
      return getLocationInWindow(view.get());
    } else {
      // A null reference or a collected view yields the origin rather than throwing.
      return new int[]{0, 0};
    }
  }

  public static int[] getLocationOnScreen(View view) {
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    return loc;
  }

  public static boolean isViewAttached(View view) {
    return view == null ? false : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isAttachedToWindow() : ViewCompat.isAttachedToWindow(view);
  }
}
