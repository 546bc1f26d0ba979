/*
 * Holds a data binding read from JSON: its id, getter expression and data source. Two helpers
 * inspect the getter expression, one pulling out its first parenthesised argument and one testing
 * for a prefix.
 */
package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DataBinding {
    private String id;
    private String getterExpr;
    private String dataSource;

    /**
     * Missing keys become empty strings via optString.
     */
    public DataBinding(JSONObject dataBinding) {
        try {
            this.id = dataBinding.optString("_id");
            this.getterExpr = dataBinding.optString("getter");
            this.dataSource = dataBinding.optString("data_source");
        } catch (Exception ex) {
        }
    }

    public String getId() {
        return this.id;
    }

    public String getGetterExpr() {
        return this.getterExpr;
    }

    public String extractArgument() {
        try {
            // The reluctant group stops at the first ")": "f(a)(b)" gives "a", "f(g(x))" gives
            // "g(x", "f()" gives "", and no parentheses gives null.
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = pattern.matcher(this.getterExpr);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    return matcher.group(1);
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public boolean isPublicApp() {
        return getterExpr != null && getterExpr.startsWith("APP_PUBLIC");
    }

    public String getDataSource() {
        return dataSource;
    }
}
