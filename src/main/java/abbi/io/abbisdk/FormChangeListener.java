/*
 * Adds form callbacks to CtaListener: value changes, form widgets to track and submit views to
 * enable.
 */
package abbi.io.abbisdk;

public interface FormChangeListener extends CtaEvent.CtaListener {
    void onFormChanged(FormWidget widget);

    void addFormView(FormWidget widget);

    void addSubmitView(Enableable view);
}
