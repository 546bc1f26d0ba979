/*
 * Holds one string for a grid cell. A second setValue replaces it, except that "horizontal"
 * together with "left" or "right" is merged into one side value. setConnector and
 * getArrowDirection only forward to setValue and getValue.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

public class GridItem {

    private String value;

    public String getValue() {
        return value;
    }

    /**
     * For example, "left" then "horizontal" gives "left_horizontal", and "right" then "left" gives
     * "left"; the first call, while the value is still null, always just stores it.
     */
    public void setValue(String value) {
        if (this.value == null) {
            this.value = value;
        } else {
            // "horizontal" combined with a side merges into a single side-specific value
            ArrayList valueList = new ArrayList();
            valueList.add(this.value);
            valueList.add(value);
            if (valueList.contains("horizontal") && valueList.contains("left")) {
                this.value = "left_horizontal";
            } else if (valueList.contains("horizontal") && valueList.contains("right")) {
                this.value = "right_horizontal";
            } else {
                this.value = value;
            }
        }
    }

    public void setConnector(String connector) {
        setValue(connector);
    }

    public String getArrowDirection() {
        return getValue();
    }

}
