/*
 * Holds radio buttons as a single-choice form field whose value is the checked button's child
 * index, or -1 when none is checked. Any check change marks the field answered and then notifies
 * the form listener and the mirrored input widget. setValue checks a button by its index, and that
 * change comes back through the same callback.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;

public class RadioFormWidget extends RadioGroup implements FormWidget, RadioGroup.OnCheckedChangeListener {
    private long ctaId;
    private boolean mandatory = false;
    /**
     * Set true on the first check change and never reset, so a mandatory group stays valid once it
     * has been answered.
     */
    private boolean checked = false;
    private WeakReference<FormChangeListener> listener;
    private WeakReference<InputWidget> widget;

    public RadioFormWidget(Context context) {
        super(context);
        this.setOnCheckedChangeListener(this);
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
        return "radio";
    }

    @Override
    public Object getValue() {
        try {
            // Maps the checked id to its position among the children. For example, the third
            // button gives 2.
            return getCheckedRadioButtonId() == -1 ? -1 : indexOfChild(this.findViewById(getCheckedRadioButtonId()));
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
            return -1;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        checked = true;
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
        // The value's text must parse as an int. A value of -1 leaves the current choice
        // unchanged.
        int position = Integer.parseInt((value.toString()));

        if (position != -1) {
            RadioButton radioButton = (RadioButton) this.getChildAt(position);
            radioButton.setChecked(true);
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
