/*
 * Wraps one rating input, chosen by type, as a form field whose value is that input's integer
 * rating. The input reports its changes here; this widget records whether a rating was given and
 * passes the event to the form listener and the mirrored input widget. createRatingWidget must run
 * before getValue can return a number or setValue can apply one.
 */
package abbi.io.abbisdk;

import android.content.Context;
import androidx.appcompat.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.lang.ref.WeakReference;

public class RatingFormWidget extends LinearLayout implements FormWidget, RatingBar.OnRatingBarChangeListener {
    private long ctaId;
    private boolean mandatory = false;
    private boolean checked = false;
    private WeakReference<FormChangeListener> listener;
    private WeakReference<InputWidget> widget;
    private RatingInput ratingInput;

    public RatingFormWidget(Context context) {
        super(context);
    }

    /**
     * ratingType selects stars, numeric or smileys. Stars always get five stars along with total
     * and value, numeric uses min, max, total and value, and smileys use only max.
     */
    public void createRatingWidget(String ratingType, int min, int max, int total, int value, ViewStyle viewStyle) {
        switch (ratingType) {
            case "stars":
                StarRatingView ratingBar = new StarRatingView(getContext(), viewStyle);
                ratingBar.addStars(5, total, value);
                ratingInput = ratingBar;
                this.addView((View) ratingInput);
                break;
            case "numeric":
                NumberRatingView numberRatingView = new NumberRatingView(getContext(), viewStyle);
                ratingInput = numberRatingView;
                addView((View) ratingInput, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                numberRatingView.setRange(min, max, total, value);
                break;
            case "smileys":
                ratingInput = new ImageRatingView(getContext(), max);
                addView((View) ratingInput, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                break;
        }

        // Wiring the listener after the switch lets all three branches share it, so rating changes
        // from any of them reach onRatingChanged.
        ratingInput.setListener(this);
    }

    @Override
    public boolean isValid() {
        return !mandatory || checked;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "rate";
    }

    @Override
    public Object getValue() {
        return ratingInput != null ? ratingInput.getValue() : null;
    }


    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A null bar counts as answered, so inputs that report without a RatingBar mark the field
        // as filled. Otherwise a rating of 0 leaves it unanswered.
        checked = ratingBar == null || rating > 0;
        if (listener != null && listener.get() != null)
            listener.get().onFormChanged(this);
        if (widget != null && widget.get() != null)
            widget.get().setValue(getValue());
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(FormChangeListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        try {
            int number = Integer.parseInt(value.toString());
            // A value of -1 means no rating, so it clears the answered state before the input is
            // updated.
            checked = number != -1;
            ratingInput.setValue(number);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
