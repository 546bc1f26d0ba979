/*
 * Contract for form fields: validity, id, type tag, two-way value and change callbacks.
 */
package abbi.io.abbisdk;

public interface FormWidget {
    boolean isValid();
    long getCtaId();
    String getType();
    Object getValue();
    void setListener(FormChangeListener listener);
    void setValue(Object value);
    void setWidget(InputWidget widget);
}
