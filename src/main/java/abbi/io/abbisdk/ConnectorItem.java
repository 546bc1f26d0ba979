/*
 * Keeps a connector string in its own field and returns it from both getText and getConnectorType,
 * apart from the value held by GridItem.
 */
package abbi.io.abbisdk;

public class ConnectorItem extends GridItem {

    private String text;

    public ConnectorItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getConnectorType() {
        return text;
    }

}
