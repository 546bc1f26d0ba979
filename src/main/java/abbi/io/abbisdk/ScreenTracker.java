/*
 * Keeps a string naming the screen the user is on, built from the activity's simple class name
 * plus the name of its visible fragment. setCurrentScreen, setTabbedViewPath and setListViewPath
 * each rebuild currentPath through getVisibleFragmentName. setOverridePath, setWebPath and
 * setIncludeWebPath only store values, and getCurrentPath combines them with currentPath on every
 * read. A non-empty override path replaces everything else; otherwise the web path is appended
 * only when it is non-empty and enabled.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;

import java.util.List;

public final class ScreenTracker {

    /**
     * Returned until one of the setters builds a path from an activity.
     */
    private String currentPath = "AB_START";
    private String overridePath;
    private String webPath;
    private boolean includeWebPath = false;

    /**
     * Produces "Activity#Fragment", or just "Activity" when no fragment name is found; returns
     * null for a null activity or if building throws.
     */
    private synchronized String buildFullScreenPath(Activity activity) {
        String screenPath = null;
        try {
            if (activity != null) {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity);

                StringBuilder screen = new StringBuilder();
                screen.append(activityName);
                if(!fragmentName.contentEquals("")){
                    screen.append( "#").append( fragmentName);
                }

                screenPath = screen.toString();
            }
        } catch (Exception e) {
            AbbiLog.error("===ERR getCurrentScreenFullPath " + e.getLocalizedMessage());
        }
        return screenPath;
    }

    @SuppressLint("RestrictedApi")
    private String getVisibleFragmentName(Activity activity) {
        String f = "";

        try {
            if (activity instanceof FragmentActivity) {
                androidx.fragment.app.FragmentManager supportManager = ((FragmentActivity) activity).getSupportFragmentManager();
                List<Fragment>fragments = supportManager.getFragments();

                if(fragments != null && fragments.size() > 0) {
                    // The last visible fragment wins
                    for (Fragment fragment : fragments) {
                        // A fragment counts only if both its user-visible hint and isVisible are
                        // true; if none matches, the name stays empty.
                        if (fragment != null && fragment.getUserVisibleHint()&& fragment.isVisible() )
                            f = fragment.getClass().getSimpleName() ;
                    }
                }

            }else {
                // Activities outside the support library fall back to the top back-stack entry,
                // whose name is the one passed when the transaction was added to the back stack,
                // not a class name.
                android.app.FragmentManager fragmentManager = activity.getFragmentManager();

                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // If the top entry has a null name, the contentEquals check below throws, the
                    // catch logs it and an empty name is returned.
                    FragmentManager.BackStackEntry s = ((FragmentManager.BackStackEntry)fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1));
                    // Skip the SDK's own fragments
                    if (!( s.getName().contentEquals( "ABCaptureViewFragment" ) || s.getName().contentEquals( "ABPromotionFragment" ) )){
                        f = s.getName();
                    }
                }
            }

        } catch (Exception | Error e) {
            // Errors are caught as well as exceptions, so failures inside the fragment managers
            // are logged and give an empty name instead of propagating.
            AbbiLog.error("===ERR getVisibleFragmentName " + e.getLocalizedMessage());
        }
        return f;
    }

    public String getCurrentPath() {
        // Example: currentPath "MainActivity#HomeFragment", webPath "/cart" and includeWebPath
        // true give "MainActivity#HomeFragment|www|/cart"; with includeWebPath false or an empty
        // webPath the result is just "MainActivity#HomeFragment".
        return TextUtils.isEmpty(overridePath) ? currentPath + (TextUtils.isEmpty(webPath) || !includeWebPath ?"":"|www|" + webPath ): overridePath;
    }

    /**
     * Builds "Activity/TabLayout#index" and appends "/Fragment" when a fragment is visible, e.g.
     * tab 2 gives "MainActivity/TabLayout#2/HomeFragment". Unlike setCurrentScreen, the fragment
     * follows a slash rather than '#'. A null activity or an exception leaves currentPath
     * unchanged.
     */
    public void setTabbedViewPath(int tabIndex, Activity activity) {
        try {
            if (activity != null) {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity);

                StringBuilder screen = new StringBuilder();
                screen.append(activityName)
                        .append( "/" ).append( "TabLayout").append( "#").append( tabIndex );
                if(!fragmentName.contentEquals("")){
                    screen.append( "/" ).append( fragmentName);
                }
                currentPath = screen.toString();
            }
        } catch (Exception e) {
            AbbiLog.error("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage());
        }
    }

    public void setCurrentScreen(Activity activity) {
        if (activity != null) {
            // A null activity keeps the previous path; if building throws, buildFullScreenPath
            // returns null and that null replaces the path.
            currentPath = buildFullScreenPath(activity);
        }
    }

    /**
     * Unboxing means a null argument throws NullPointerException here.
     */
    public void setIncludeWebPath(Boolean includeWebPath) {
        this.includeWebPath = includeWebPath;
    }

    /**
     * A null or empty value turns the override off, since getCurrentPath tests it with
     * TextUtils.isEmpty.
     */
    public void setOverridePath(String overridePath) {
        this.overridePath = overridePath;
    }

    /**
     * Same layout as setTabbedViewPath with "ListLayout#position", e.g. position 5 gives
     * "MainActivity/ListLayout#5/HomeFragment".
     */
    public void setListViewPath(int position, Activity activity) {
        try {
            if (activity != null) {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity);

                StringBuilder screen = new StringBuilder();
                screen.append(activityName)
                        .append( "/" ).append( "ListLayout").append( "#").append( position );
                if(!fragmentName.contentEquals("")){
                    screen.append( "/" ).append( fragmentName);
                }
                currentPath = screen.toString();

            }
        } catch (Exception e) {
            AbbiLog.error("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage());
        }
    }

    /**
     * Stored as given; it appears in getCurrentPath only while includeWebPath is true and no
     * override is set.
     */
    public void setWebPath(String path) {
        webPath = path;
    }

    @Override
    public String toString() {
        // Delegates so that string concatenation of the tracker yields the current path.
        return getCurrentPath();
    }

}
