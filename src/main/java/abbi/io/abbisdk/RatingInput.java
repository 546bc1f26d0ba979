/*
 * Common rating control with an integer value getter and setter plus a change listener.
 */
package abbi.io.abbisdk;

import android.widget.RatingBar;

public interface RatingInput {
    void setValue(int value);

    int getValue();

    void setListener(RatingBar.OnRatingBarChangeListener listener);
}
