/*
 * Keeps one MappingActivity tracker per activity class, keyed by canonical class name.
 * activityStarting creates and hooks a tracker, activityEnding unhooks and drops it, and
 * stopTracking unhooks all of them. Once stopTracking clears trackingEnabled, nothing in this
 * class sets it back. refresh sends a view transition for the current activity through
 * EventTracker and then, if the user data allows it, refreshes that activity's tracker.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.collection.SimpleArrayMap;

import java.util.List;

/**
 * The DialogMonitor class is responsible for tracking activities and their fragments within an application.
 * It captures events related to the start and end of activities, manages the refresh cycle for UI updates,
 * and sends transition events to the EventTracker.
 */
public class DialogMonitor implements Refreshable {

  public static final String tag = MappingActivity.class.getSimpleName();

  /**
   * Keyed by class name, not by instance, so a second started instance of the same activity class
   * reuses the existing tracker.
   */
  private final SimpleArrayMap<String, MappingActivity> trackers = new SimpleArrayMap<>();
  private final Point screenSize;
  private String fragmentsDescription;

  private long lastUpdateTime;

  private boolean trackingEnabled = true;

  public DialogMonitor(Context app) {
    screenSize = ViewUtils.getScreenSize();
  }

  /**
   * Falls back to "{}" when the activity is not a FragmentActivity, has no fragments, or the
   * lookup throws. Otherwise it returns the fragment list's toString.
   */
  private String describeFragments(Activity activity) {
    String res = "{}";
    try {
      if (activity instanceof FragmentActivity) {
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
        if (fragments != null && !fragments.isEmpty()) {
          res = fragments.toString();
        }
      }
    } catch (Exception e) {
      AbbiLog.error("calcFragmentsFromActivity() error: %s", e.getMessage());
    }
    return res;
  }

  public void stopTracking() {
    AbbiLog.debug("stopTracking() called");
    trackingEnabled = false;

    // Walks backwards so that each removeAt only shifts entries already visited.
    for (int i = trackers.size() - 1; i >= 0; i--) {
      MappingActivity dialogTracker = trackers.valueAt(i);
      dialogTracker.unhookWindow();
      trackers.removeAt(i);
    }
  }

  public void activityStarting(Activity activity) {
    String name = activity.getClass().getCanonicalName();
    if (!trackingEnabled) {
      AbbiLog.verbose("activityStarting() tracking for %s disabled.", name);
      return;
    }

    // Only the first start for a class creates and hooks a window. Later starts just update the
    // fragment description.
    if (trackers.get(name) == null) {
      MappingActivity tracker = new MappingActivity(activity, screenSize, this);
      trackers.put(name, tracker);
      tracker.hookWindow();
    }

    // Overwritten on every start, so it reflects only the most recent activity.
    fragmentsDescription = describeFragments(activity);

    AbbiLog.verbose("activityStarting() called for %s", name);
  }

  /**
   * Sends a view transition for the current activity and refreshes its tracker.
   */
  @Override
  public void refresh() {
    try {
      Activity activity = AppInspector.getInstance().getCurrentActivity();

      if (activity == null) {
        AbbiLog.warn("couldn't find instance of current activity. UI won't be updated.");
        return;
      }
      long timestamp = System.currentTimeMillis();
      EventTracker.getInstance().sendViewTransition(activity);
      lastUpdateTime = timestamp;

      // The transition above is sent whatever this setting is; only the tracker refresh depends on
      // it. refresh does not check trackingEnabled, so it still sends transitions after
      // stopTracking, although trackers is empty by then.
      boolean isEnabled = UserData.getInstance().hasActivityTracking();
      if (isEnabled) {
        String name = activity.getClass().getCanonicalName();
        MappingActivity tracker = trackers.get(name);
        if (tracker != null) {
          tracker.refresh();
        }
      }
    } catch (Exception e) {
      AbbiLog.error("something went wrong. error: %s", e.getMessage());
    }
  }

  public void activityEnding(Activity activity) {
    String name = activity.getClass().getCanonicalName();
    if (!trackingEnabled) {
      AbbiLog.debug("activityEnding() tracking for %s disabled.", name);
      return;
    }

    AbbiLog.verbose("activityEnding() called for %s", name);

    MappingActivity tracker = trackers.get(name);
    if (tracker != null) {
      // The entry is removed before unhooking, so a later start of this class builds a fresh
      // tracker.
      trackers.remove(name);
      tracker.unhookWindow();
    }
  }

}
