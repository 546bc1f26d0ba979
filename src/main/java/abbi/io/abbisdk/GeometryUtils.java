/*
 * Compares points with Point.equals; two nulls are equal, and one null is different.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

public class GeometryUtils {

    public static boolean isSamePoint(Point a, Point b) {
        return a == null ? b == null : a.equals(b);
    }
}
