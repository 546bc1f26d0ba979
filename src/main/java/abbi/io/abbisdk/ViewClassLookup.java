/*
 * Lazily resolves the RecyclerView and BottomNavigationView classes by name through reflection, so
 * subclasses can test views against them without referring to those classes directly. If a class
 * cannot be loaded, TextView is cached in its place, so each lookup runs at most once per
 * instance.
 */
package abbi.io.abbisdk;

import android.widget.TextView;

public abstract class ViewClassLookup {

    private Class recyclerViewClass;
    private Class bottomNavClass;

    protected Class getRecyclerViewClass() {
        if (recyclerViewClass == null) {
            try {
                recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
            } catch (Exception e) {
                AbbiLog.error("Couldn't find RecyclerView class. error: %s", e.getMessage());
                recyclerViewClass = TextView.class;
            }
        }

        return recyclerViewClass;
    }

    protected Class getBottomNavClass() {
        if (bottomNavClass == null) {
            try {
                bottomNavClass = Class.forName("com.google.android.material.bottomnavigation.BottomNavigationView");
            } catch (Exception e) {
                AbbiLog.error("Couldn't find RecyclerView class. error: %s", e.getMessage());
                bottomNavClass = TextView.class;
            }
        }

        return bottomNavClass;
    }
}
