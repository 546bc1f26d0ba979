/*
 * Pairs a located view with the feature element it was searched for. isFound needs both a non-null
 * view and the visible flag, which starts true and is cleared through setVisible. isWebElement,
 * hasStoredBounds and isCanvas all apply one test, and getFeatureElement, getElement and getTarget
 * return the same element.
 */
package abbi.io.abbisdk;

import android.view.View;

public class ElementResult implements StepResult {
    private View view;
    private FeatureElement element;
    private boolean visible = true;

    public ElementResult(View view, FeatureElement element) {
        this.view = view;
        this.element = element;
    }

    public View getView() {
        return view;
    }

    public FeatureElement getFeatureElement() {
        return element;
    }

    public FeatureElement getElement() {
        return element;
    }

    public FeatureElement getTarget() {
        return element;
    }

    public boolean isFound() {
        // A null view means not found, even while visible is true.
        return view != null && visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isWebElement() {
        return element != null && element.getDescription() != null && element.getDescription().hasWebElemDesc();
    }

    public boolean hasStoredBounds() {
        return isWebElement();
    }

    // an element drawn inside a web view: its bounds are the stored ones, not its view's
    public boolean isCanvas() {
        return isWebElement();
    }
}
