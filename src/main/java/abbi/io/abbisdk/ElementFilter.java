/*
 * Holds per-element matching options: a screen-ignore switch plus optional web and native option
 * groups. It converts them to and from JSON using the same keys in both directions. The copy
 * constructor duplicates the nested groups, so a copy can change without affecting the source.
 * Missing JSON keys fall back to defaults in the group constructors. Absent groups stay null and
 * are omitted by toJson, so a round trip restores them as null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ElementFilter {

    private boolean ignoreScreen;

    private WebMatchConfig web;

    private NativeMatchConfig nativeConfig;

    public ElementFilter(ElementFilter config) {
        ignoreScreen = config.isIgnoreScreen();
        // Nested groups are rebuilt through their own copy constructors, so the two filters share
        // no group objects.
        web = config.getWeb() != null ? new WebMatchConfig(config.getWeb()) : null;
        nativeConfig = config.getNative() != null ? new NativeMatchConfig(config.getNative()) : null;
    }

    public ElementFilter(JSONObject json) {
        // A missing "ignore_screen" reads as false.
        ignoreScreen = json.optBoolean("ignore_screen");
        web = json.optJSONObject("web") != null ? new WebMatchConfig(json.optJSONObject("web")) : null;
        nativeConfig = json.optJSONObject("native") != null ? new NativeMatchConfig(json.optJSONObject("native")) : null;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public WebMatchConfig getWeb() {
        return web;
    }

    public NativeMatchConfig getNative() {
        return nativeConfig;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ignore_screen", ignoreScreen);
            if (web != null) {
                json.put("web", web.toJson());
            }
            if (nativeConfig != null) {
                json.put("native", nativeConfig.toJson());
            }

        } catch (Exception e) {
            AbbiLog.error("JSONException: " + e.getMessage());
        }
        return json;
    }


    /**
     * This is an inner, non-static class, so an instance needs an enclosing ElementFilter, as the
     * constructors above provide.
     */
    public class WebMatchConfig {

        private boolean ignoreText;

        private boolean identifyByText;

        private boolean ignoreId;

        public WebMatchConfig(WebMatchConfig config) {
            this(config.isIgnoreText(), config.isIdentifyByText(), config.isIgnoreId());
        }

        public WebMatchConfig(JSONObject json) {
            this(json.optBoolean("IsIgnoreText"),
                    json.optBoolean("IsIdentifyByText"),
                    json.optBoolean("IsIgnoreId", true));
        }

        public WebMatchConfig(boolean ignoreText, boolean identifyByText, boolean ignoreId) {
            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }

        public boolean isIgnoreId() {
            return ignoreId;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("IsIgnoreText", ignoreText);
                json.put("IsIdentifyByText", identifyByText);
                json.put("IsIgnoreId", ignoreId);
            } catch (Exception e) {
                AbbiLog.error("JSONException: " + e.getMessage());
            }
            return json;
        }
    }

    /**
     * Inner, non-static class like WebMatchConfig, holding the native matching options and the
     * method number.
     */
    public class NativeMatchConfig {

        private boolean ignoreText;

        private String textMatchRegex;

        private boolean ignoreId;

        private boolean ignoreClassName;

        private int feMethod;

        private boolean enableXpathDiff;

        public NativeMatchConfig(NativeMatchConfig config) {
            // Arguments are passed in the six-argument constructor's order, with enableXpathDiff
            // before feMethod, not in field order.
            this(config.isIgnoreText(), config.getTextMatchRegex(), config.isIgnoreId(), config.isIgnoreClassName(), config.isEnableXpathDiff(), config.getFeMethod());
        }

        public NativeMatchConfig(JSONObject json) {
            // Missing keys give false for every flag, an empty string for text_match_regex and 1
            // for fe_method.
            this(json.optBoolean("ignore_text"),
                    json.optString("text_match_regex"),
                    json.optBoolean("ignore_id", false),
                    json.optBoolean("ignore_class_name", false),
                    json.optBoolean("enable_xpath_diff", false),
                    json.optInt("fe_method", 1));
        }

        public NativeMatchConfig(boolean ignoreText, String textMatchRegex, boolean ignoreId, boolean ignoreClassName, boolean enableXpathDiff, int feMethod) {
            this.ignoreText = ignoreText;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = ignoreId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = feMethod;
            this.enableXpathDiff = enableXpathDiff;
        }

        public boolean isIgnoreId() {
            return ignoreId;
        }

        public boolean isIgnoreClassName() {
            return ignoreClassName;
        }

        public boolean isEnableXpathDiff() {
            return enableXpathDiff;
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public String getTextMatchRegex() {
            return textMatchRegex;
        }

        public int getFeMethod() {
            return feMethod;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("ignore_text", ignoreText);
                // With org.json a null regex removes the key instead of storing null; reading it
                // back through the JSON constructor then gives an empty string.
                json.put("text_match_regex", textMatchRegex);
                json.put("ignore_id", ignoreId);
                json.put("ignore_class_name", ignoreClassName);
                json.put("enable_xpath_diff", enableXpathDiff);
                json.put("fe_method", feMethod);
            } catch (Exception e) {
                AbbiLog.error("JSONException: " + e.getMessage());
            }
            return json;
        }
    }


}
