/*
 * Wraps one FeatureElement so it can be listed as a ScreenItem.
 */
package abbi.io.abbisdk;

public class ScreenElementItem extends ScreenItem {

	private FeatureElement element;

	public ScreenElementItem(FeatureElement element) {
		this.element = element;
	}

	public FeatureElement getElement() {
		return element;
	}

}
