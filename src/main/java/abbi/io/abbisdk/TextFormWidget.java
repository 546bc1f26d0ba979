/*
 * Edit box used as a free-text form field whose value is its current text. After every text
 * change, including the setText call made by setValue, it notifies the form listener and then the
 * mirrored input widget.
 */
package abbi.io.abbisdk;

import android.content.Context;
import androidx.appcompat.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.lang.ref.WeakReference;

public class TextFormWidget extends AppCompatEditText implements FormWidget, TextWatcher {

    private long ctaId;
    private boolean mandatory = false;
    private WeakReference<FormChangeListener> listener;
    private WeakReference<InputWidget> widget;

    public TextFormWidget(Context context) {
        super(context);
        this.addTextChangedListener(this);
    }

    @Override
    public boolean isValid() {
        // Only a mandatory field needs non-empty text; an optional field is valid even when empty.
        return !mandatory || !TextUtils.isEmpty(this.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Listeners are held weakly, so a listener that has been garbage-collected is skipped
        // without error.
        if (listener != null && listener.get() != null)
            listener.get().onFormChanged(this);
        if (widget != null && widget.get() != null)
            widget.get().setValue((Object) getValue());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public String getValue() {
        // Returns the text as typed, with no trimming, so a value of only spaces still passes
        // isValid.
        return this.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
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
        // A null value leaves the text unchanged. Any other value is shown through toString and
        // triggers afterTextChanged.
        if (value != null)
            setText(value.toString());
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
