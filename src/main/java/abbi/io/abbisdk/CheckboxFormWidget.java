/*
 * Groups checkboxes in a layout as one form field whose value is a comma-joined list of each box's
 * checked state, in the order the boxes were added. Each added box reports its changes to this
 * widget, which rebuilds the state list and then tells the form listener and the mirrored input
 * widget. setValue works the other way: it checks boxes from a list, and those changes flow back
 * through the same change callback.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckboxFormWidget extends LinearLayout implements FormWidget, CompoundButton.OnCheckedChangeListener {
    private long ctaId;
    private boolean mandatory = false;
    /**
     * True when at least one box is checked. It is set only in onCheckedChanged, so boxes that
     * were already checked when added are not counted until a box changes.
     */
    private boolean checked = false;
    private WeakReference<FormChangeListener> listener;
    private WeakReference<InputWidget> widget;
    /**
     * Holds one boolean per box in add order. It stays null until the first box is added, and
     * while null getValue returns an empty string.
     */
    private JSONArray values;
    private List<CheckBox> checkBoxes = new ArrayList<>();

    public CheckboxFormWidget(Context context) {
        super(context);
    }

    public void addCheckBox(CheckBox check) {
        checkBoxes.add(check);
        check.setOnCheckedChangeListener(this);
        this.addView(check);
        if (values == null)
            values = new JSONArray();
        values.put(false);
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
        return "checkbox";
    }

    @Override
    public String getValue() {
        // For boxes [on, off, on], the JSON text [true,false,true] becomes true,false,true.
        return values != null ? (values instanceof JSONArray ? JSONArrayInstrumentation.toString((JSONArray) values) : values.toString()).replace("[", "").replace("]", "") : "";
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Rebuilds the list from every box instead of patching one entry, because the position of
        // buttonView is never looked up.
        checked = false;
        values = new JSONArray();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) checked = true;
            values.put(checkBox.isChecked());
        }
        if (listener != null && listener.get() != null)
            listener.get().onFormChanged(this);
        if (widget != null && widget.get() != null)
            widget.get().setValue((Object) getValue());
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
            // Adds any missing brackets, so true,false and [true,false] both parse. An entry past
            // the last box throws and is only logged.
            JSONArray choices = JSONArrayInstrumentation.init(((value.toString().startsWith("[") ? value + "" : "[" + value) + (value.toString().endsWith("]") ? "" : "]")).toString());
            for (int i = 0; i < choices.length(); i++)
                checkBoxes.get(i).setChecked(choices.getBoolean(i));
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
