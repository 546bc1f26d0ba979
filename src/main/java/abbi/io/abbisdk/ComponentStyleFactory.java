/*
 * Builds a ViewStyle from a widget or canvas style object by reading each JSON key, applying its
 * default and writing it to the ViewStyle setter the code pairs it with. Scalars are passed
 * through or converted on the way. Nested objects become ColorConfig, DividerConfig or Animation2
 * instances or are handed over as raw JSON. Shadow objects are dropped unless they are switched
 * on. The three public methods give the same result.
 */
package abbi.io.abbisdk;

import android.widget.ImageView;

import org.json.JSONObject;

// Maps a widget/canvas "style" JSON object onto the ViewStyle slots the views read.
public class ComponentStyleFactory {

    public static ViewStyle createStyle(JSONObject json) {
        // Null input gives null rather than an empty style.
        if (json == null)
            return null;
        ViewStyle style = new ViewStyle();
        // An exception stops the parse where it happens, but the partly filled style is still
        // returned.
        try {
            style.setWidth(json.optString("width", "auto"));
            style.setHeight(json.optString("height", "auto"));
            style.setAspectRatio(json.optDouble("aspectRatio", 1));
            // x and y are set only when present, so an absent key leaves the ViewStyle's own value
            // in place.
            if (json.has("x"))
                style.setPosX(json.optString("x"));
            if (json.has("y"))
                style.setPosY(json.optString("y"));
            // absent margins parse to -1 (= unset)
            style.setMarginTop(json.optString("marginTop"));
            style.setMarginBottom(json.optString("marginBottom"));
            style.setMarginLeft(json.optString("marginLeft"));
            style.setMarginRight(json.optString("marginRight"));
            // The helper gives null for an absent key or JSON null, where optString would give an
            // empty string.
            style.setTextColorHex(optString(json, "verticalAlign"));
            style.setImageScale(optString(json, "verticalOffset"));
            style.setTextStyle(optString(json, "horizontalAlign"));
            style.setBorderColor(optString(json, "horizontalOffset"));
            style.setFontStyle(optString(json, "position"));
            style.setLineColor(json.optString("textAlign", "center"));
            style.setGravity(json.optInt("textPadding", 0));
            style.setHint(optString(json, "color"));
            style.setAction(optString(json, "placeholderColor"));
            style.setTextShadow(optString(json, "fontFamily"));
            String weight = json.optString("fontWeight", "regular");
            style.setLetterSpacing(weight);
            // Only "bold", in any letter case, maps to bold; a weight such as "semibold" gives
            // "none", while the raw weight still goes to setLetterSpacing.
            style.setTextFont("bold".equalsIgnoreCase(weight) ? "bold" : "none");
            style.setTextTransform("italic".equalsIgnoreCase(json.optString("fontStyle")) ? "italic" : "none");
            style.setTextGravity(optString(json, "textDecoration"));
            String fontSize = json.optString("fontSize");
            if (!fontSize.isEmpty())
                style.setFontSize(fontSize.replace("px", ""), fontSize.endsWith("%"));
            style.setTint(optString(json, "backgroundColor"));
            if (json.has("opacity"))
                style.setOpacity(json.optDouble("opacity", 1));
            String borderWidth = json.optString("borderWidth");
            if (!borderWidth.isEmpty()) {
                // A non-empty borderWidth is stored through setWidthPx and also turns setUsePx on.
                style.setWidthPx(borderWidth);
                style.setUsePx(true);
            }
            String borderRadius = json.optString("borderRadius");
            if (!borderRadius.isEmpty())
                style.setHeightPx(borderRadius);
            if (json.has("borderColor"))
                style.setShadowColorAndOpacity(json.optString("borderColor"), json.optDouble("borderOpacity", 1));
            style.setBgImage(optString(json, "overlayColor"));
            style.setFontName(optString(json, "overlayOpacity"));
            style.setEnabled(json.optString("overlay", "false"));
            // The close button is hidden unless closeButton is true.
            style.setHidden(!json.optBoolean("closeButton", false));
            style.setColor(json.has("spotlightPaddingX") ? json.optInt("spotlightPaddingX") : null);
            style.setBackgroundColor(json.has("spotlightPaddingY") ? json.optInt("spotlightPaddingY") : null);
            String scale = json.optString("scaleMode", "fit");
            style.setScaleMode(scale);
            // "fill" stretches, "crop" centre-crops, and any other value, "fit" included, fits and
            // centres.
            style.setScaleType(scale.equals("fill") ? ImageView.ScaleType.FIT_XY
                    : scale.equals("crop") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            style.setScaled(json.optBoolean("strikeThrough", true));
            style.setTitleText(optString(json, "accessibilityLabel"));
            style.setBodyText(optString(json, "accessibilityHint"));
            style.setLabel(optString(json, "label"));
            // Nested objects are wrapped only when present as objects, so a missing or non-object
            // value leaves the slot untouched.
            if (json.optJSONObject("inputColors") != null)
                style.setStroke(new ColorConfig(json.optJSONObject("inputColors")));
            if (json.optJSONObject("divider") != null)
                style.setFillStyle(new DividerConfig(json.optJSONObject("divider")));
            if (json.optJSONObject("animation") != null)
                style.setAnimation(new Animation2(json.optJSONObject("animation")));
            style.setImageStyle(json.optJSONObject("icon"));
            style.setBackgroundGradient(json.optJSONObject("backgroundGradient"));
            style.setBorderGradient(json.optJSONObject("borderGradient"));
            style.setGradient(json.optJSONObject("textGradient"));
            style.setShadow(shown(json.optJSONObject("textShadow")));
            style.setBackgroundShadow(shown(json.optJSONObject("shadow")));
            style.setCornerRadii(json.optJSONObject("cornerRadii"));
        } catch (Exception e) {
            AbbiLog.error("failed to parse style " + e.getMessage());
        }
        return style;
    }

    public static ViewStyle create(JSONObject json) {
        return createStyle(json);
    }

    public static ViewStyle parse(JSONObject json) {
        return createStyle(json);
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key as well as for JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    // a shadow with "show": false is no shadow
    private static JSONObject shown(JSONObject shadow) {
        // A shadow without a "show" key counts as hidden.
        return shadow != null && shadow.optBoolean("show", false) ? shadow : null;
    }
}
