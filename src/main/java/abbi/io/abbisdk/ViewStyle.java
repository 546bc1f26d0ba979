/*
 * Holds the visual settings for one view: colors, text and font settings, position, size, margins,
 * gradients, shadows, corner radii and an optional icon. Most setters just store values, but
 * several convert on the way in. Dimension strings go through ActivityHelper.parseDimension or
 * dpToPx into pixel ints, JSON objects are wrapped in the nested Gradient, Shadow, CornerRadii and
 * ImageStyle classes, and color objects are cast to Integer. The screen size is read once at
 * construction for setPosX and setPosY, so the SDK application must be available before a
 * ViewStyle is created. For object-typed fields, null means not set.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewStyle {

    /**
     * Nested style objects built from JSON by their setters; null means not set or cleared by a
     * null argument.
     */
    private CornerRadii cornerRadii = null;
    private ColorConfig stroke = null;
    private DividerConfig fillStyle = null;
    private Gradient backgroundGradient = null;
    private Shadow backgroundShadow = null;
    private Gradient borderGradient = null;
    private Gradient gradient = null;
    private Shadow shadow = null;
    private int gravity;
    /**
     * Pixel positions produced by parseDimension; 0 until setPosX or setPosY runs.
     */
    private int posX = 0;
    private int posY = 0;
    /**
     * Raw strings stored unparsed, unlike widthPx and heightPx, which are converted to pixels.
     */
    private String width = null;
    private String height = null;
    /**
     * Integer rather than int, so null can mean no color set.
     */
    private Integer color;
    private Integer backgroundColor;
    private boolean scaled;
    /**
     * Null means no opacity set; getTintColor then uses 1.
     */
    private Float opacity;
    private String textStyle;
    private String action;
    private String lineColor;
    private String textColorHex;
    private String borderColor;
    private String imageScale;
    private String bgImage;
    private Animation2 animation = null;
    /**
     * Holds either the parseDimension result or the plain parsed number, depending on the flag
     * passed to setFontSize.
     */
    private double fontSize = 0;
    private String textFont = null;
    private String textTransform = null;
    private String letterSpacing = null;
    private String textShadow = null;
    private String textGravity = null;
    private ImageView.ScaleType scaleType;
    /**
     * Read only by getWidthPx; setFontSize takes its own flag and does not touch this field.
     */
    private boolean usePx = false;
    private String hint = null;
    private boolean enabled;
    private String tag;
    private String label;
    private String url;
    private String tint = null;
    private Integer shadowColor = null;
    private String fontStyle;
    private String fontName;
    private double aspectRatio;
    private boolean hidden;
    /**
     * Pixel values already converted from dp by setWidthPx and setHeightPx.
     */
    private int widthPx = 0;
    private int heightPx = 0;
    private String titleText = null;
    private String bodyText = null;
    /**
     * Captured once when the object is built and never recomputed, so later screen size changes
     * are not reflected in posX or posY.
     */
    private Point screenSize = ActivityHelper.getScreenSize((WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE));
    /**
     * Pixel margins from parseDimension, each parsed with 1 as its reference value; 0 when never
     * set.
     */
    private int marginLeft = 0;
    private int marginRight = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private String scaleMode = null;
    private ImageStyle imageStyle = null;

    public ViewStyle() {
    }

    public String getFontName() {
        return fontName;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public CornerRadii getCornerRadii() {
        return cornerRadii;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public Integer getColor() {
        return color;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTextColorHex() {
        return textColorHex;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getImageScale() {
        return imageScale;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getBodyText() {
        return bodyText;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public ColorConfig getStroke() {
        return stroke;
    }

    public DividerConfig getFillStyle() {
        return fillStyle;
    }

    public String getAction() {
        return action;
    }

    public String getLineColor() {
        return lineColor;
    }

    public int getGravity() {
        return gravity;
    }

    public Animation2 getAnimation() {
        return animation;
    }

    public boolean isScaled() {
        return scaled;
    }

    public Gradient getBackgroundGradient() {
        return backgroundGradient;
    }

    public Shadow getBackgroundShadow() {
        return backgroundShadow;
    }

    public Gradient getGradient() {
        return gradient;
    }

    public Shadow getShadow() {
        return shadow;
    }

    public Gradient getBorderGradient() {
        return borderGradient;
    }

    public int getPosX() {
        return posX;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setFillStyle(DividerConfig fillStyle) {
        this.fillStyle = fillStyle;
    }

    public void setAnimation(Animation2 animation) {
        this.animation = animation;
    }

    public void setStroke(ColorConfig stroke) {
        this.stroke = stroke;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Converts to Float and keeps null, so getOpacity can still report unset.
     */
    public void setOpacity(Double opacity) {
        this.opacity = opacity != null ? opacity.floatValue() : null;
    }

    /**
     * The caller must pass an Integer or null; any other type throws ClassCastException.
     */
    public void setColor(Object color) {
        this.color = color != null ? (Integer) color : null;
    }

    /**
     * Passes the screen width as parseDimension's reference value. setPosY passes the height,
     * while the margin and font size setters pass 1.
     */
    public void setPosX(String x) {
        this.posX = ActivityHelper.parseDimension("x", x, screenSize.x);
    }

    /**
     * opacity must be non-null because it is unboxed. The alpha is folded into a single color int.
     */
    public void setShadowColorAndOpacity(String color, Double opacity) {
        this.shadowColor = ViewUtils.colorWithAlpha(color, opacity.floatValue());
    }

    /**
     * The usePx argument only picks the parser and is not stored. Without it, the text must be a
     * plain number or Double.parseDouble throws NumberFormatException.
     */
    public void setFontSize(String fontSize, boolean usePx) {
        if (usePx) {
            this.fontSize = ActivityHelper.parseDimension("fontSize", fontSize, 1);
        } else {
            this.fontSize = Double.parseDouble(fontSize);
        }
    }

    /**
     * A null JSON clears the radii; the other JSON setters below follow the same pattern.
     */
    public void setCornerRadii(JSONObject json) {
        this.cornerRadii = json != null ? new CornerRadii(json) : null;
    }

    public void setUsePx(boolean value) {
        this.usePx = value;
    }

    public int getPosY() {
        return posY;
    }

    public void setBackgroundColor(Object backgroundColor) {
        this.backgroundColor = backgroundColor != null ? (Integer) backgroundColor : null;
    }

    public void setPosY(String y) {
        this.posY = ActivityHelper.parseDimension("y", y, screenSize.y);
    }

    public void setBackgroundGradient(JSONObject backgroundGradient) {
        this.backgroundGradient = backgroundGradient != null ? new Gradient(backgroundGradient) : null;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setBackgroundShadow(JSONObject backgroundShadow) {
        this.backgroundShadow = backgroundShadow != null ? new Shadow(backgroundShadow) : null;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setGradient(JSONObject gradient) {
        this.gradient = gradient != null ? new Gradient(gradient) : null;
    }

    public Float getOpacity() {
        return opacity;
    }

    public void setTextShadow(String textShadow) {
        this.textShadow = textShadow;
    }

    public void setShadow(JSONObject shadow) {
        this.shadow = shadow != null ? new Shadow(shadow) : null;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    public void setBorderGradient(JSONObject borderGradient) {
        this.borderGradient = borderGradient != null ? new Gradient(borderGradient) : null;
    }


    public String getTextShadow() {
        return textShadow;
    }

    public void setLetterSpacing(String letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public String getTextTransform() {
        return textTransform;
    }

    public void setTextFont(String textFont) {
        this.textFont = textFont;
    }

    public String getLetterSpacing() {
        return letterSpacing;
    }

    public void setTextGravity(String textGravity) {
        this.textGravity = textGravity;
    }

    public String getTextFont() {
        return textFont;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTextGravity() {
        return textGravity;
    }

    public void setTint(String tint) {
        this.tint = tint;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Strips a px suffix, then converts the number as dp through dpToPx: "24px" and "24" both
     * store dpToPx(24). Non-numeric text throws NumberFormatException.
     */
    public void setWidthPx(String widthPx) {
        int width = 0;
        double dimens = 0;
        if (widthPx.endsWith("px")) {
            widthPx = widthPx.replace("px", "");
            dimens = Double.parseDouble(widthPx);
        } else {
            dimens = Double.parseDouble(widthPx);
        }
        width = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), dimens);
        this.widthPx = width;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Same conversion as setWidthPx.
     */
    public void setHeightPx(String heightPx) {
        double dimens = 0;
        if (heightPx.endsWith("px")) {
            heightPx = heightPx.replace("px", "");
            dimens = Double.parseDouble(heightPx);
        } else {
            dimens = Double.parseDouble(heightPx);
        }
        int height = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), dimens);
        this.heightPx = height;
    }

    /**
     * Merges tint with opacity, using full opacity 1 when opacity was never set.
     */
    public Integer getTintColor() {
        return ViewUtils.colorWithAlpha(tint, opacity != null ? opacity : 1);
    }

    public void setScaleMode(String scaleMode) {
        this.scaleMode = scaleMode;
    }

    public Integer getShadowColor() {
        return shadowColor;
    }

    /**
     * Parsed with 1 as the reference value, like the other margins.
     */
    public void setMarginTop(String marginTop) {
        this.marginTop = ActivityHelper.parseDimension("top", marginTop, 1);
    }

    /**
     * Returns the stored width only after setUsePx(true); otherwise 0.
     */
    public int getWidthPx() {
        if (usePx) {
            return widthPx;
        } else {
            return 0;
        }
    }

    public void setMarginBottom(String marginBottom) {
        this.marginBottom = ActivityHelper.parseDimension("bottom", marginBottom, 1);
    }

    public int getHeightPx() {
        return heightPx;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = ActivityHelper.parseDimension("left", marginLeft, 1);
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginRight(String marginRight) {
        this.marginRight = ActivityHelper.parseDimension("right", marginRight, 1);
    }

    public void setTextStyle(String textStyle) {
        this.textStyle = textStyle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setTextColorHex(String textColorHex) {
        this.textColorHex = textColorHex;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setImageScale(String imageScale) {
        this.imageScale = imageScale;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
     * false.
     */
    public void setEnabled(String value) {
        this.enabled = Boolean.valueOf(value);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setTag(String value) {
        this.tag = value;
    }

    /**
     * hidden defaults to false, so a view is visible unless setHidden(true) was called.
     */
    public boolean isVisible() {
        return !hidden;
    }

    public String getBgImage() {
        return bgImage;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Writes the same enabled flag as setEnabled, so the two calls overwrite each other.
     */
    public void setTooltipVisible(String value) {
        setEnabled(value);
    }

    public ImageStyle getImageStyle() {
        return imageStyle;
    }

    public void setImageStyle(JSONObject json) {
        this.imageStyle = json != null ? new ImageStyle(json) : null;
    }

    // button icon: "icon": {url, accessibilityLabel, position: left|right|top|bottom, size}
    public static class ImageStyle {
        private final String imageUrl;
        private final String accessibilityLabel;
        private final String position;
        private final String size;

        /**
         * A missing url or accessibilityLabel becomes an empty string through optString. Position
         * defaults to left and size to "24px".
         */
        public ImageStyle(JSONObject data) {
            imageUrl = data.optString("url");
            accessibilityLabel = data.optString("accessibilityLabel");
            position = data.optString("position", "left");
            size = data.optString("size", "24px");
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getAccessibilityLabel() {
            return accessibilityLabel;
        }

        public String getPosition() {
            return position;
        }

        public String getSize() {
            return size;
        }
    }

    /**
     * Inner class, so each instance is tied to the ViewStyle that created it. Parsed from an
     * object with type, angle or position, and colors.
     */
    public class Gradient {
        private int angle;
        private String position;
        private JSONArray colors;
        private String type;


        /**
         * Only "linear" reads angle, defaulting to 90, and only "radial" reads position. Colors
         * are read for any non-empty type, and an empty or missing type leaves every field unset.
         */
        public Gradient(JSONObject data) {
            try {
                this.type = data.optString("type");
                if (!TextUtils.isEmpty(type)) {
                    if (this.type.equals("linear")) {
                        this.angle = data.optInt("angle", 90);
                    } else if (this.type.equals("radial")) {
                        this.position = data.optString("position");
                    }
                    this.colors = data.optJSONArray("colors");
                }
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }

        public String getType() {
            return this.type;
        }

        public int getAngle() {
            return angle;
        }

        public String getPosition() {
            return this.position;
        }

        /**
         * Each colors entry is an object with color and opacity, merged into one int by
         * colorWithAlpha; a missing opacity reads as NaN. Returns null when there are no colors or
         * when any entry fails, such as a non-object entry.
         */
        public int[] getColors() {
            try {
                if (this.colors != null) {
                    int[] colorsRes = new int[this.colors.length()];
                    for (int i = 0; i < this.colors.length(); i++) {
                        JSONObject item = this.colors.optJSONObject(i);
                        int itemColor = ViewUtils.colorWithAlpha(item.optString("color"), Double.valueOf(item.optDouble("opacity")).floatValue());
                        colorsRes[i] = itemColor;
                    }
                    return colorsRes;
                }
            } catch (Exception e) {
                AbbiLog.error("failed to get gradient colors array " + e.getMessage());
            }
            return null;
        }
    }

    public class Shadow {
        private String color;
        private float angle;
        private int radius;
        private Float opacity;
        private int distance;

        /**
         * Reads fields only when show is true; otherwise color and opacity stay null and angle,
         * radius and distance stay 0. Shown defaults are angle 90, radius 10, distance 4 and
         * opacity 0.2. A radius of 0 becomes 1 and an opacity of exactly 1 becomes 0.99.
         */
        public Shadow(JSONObject data) {
            try {
                Boolean isVisible = data.optBoolean("show", false);
                if (isVisible) {
                    this.color = data.optString("color");
                    this.angle = Double.valueOf(data.optDouble("angle", 90)).floatValue();
                    this.radius = data.optInt("radius", 10);
                    this.radius = this.radius == 0 ? 1 : this.radius;
                    this.distance = data.optInt("distance", 4);
                    this.opacity = Double.valueOf(data.optDouble("opacity", 0.2)).floatValue();
                    this.opacity = this.opacity == 1 ? (float) 0.99 : this.opacity;
                }
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }

        /**
         * Projects distance onto the x axis at angle degrees, truncates it to an int, then
         * converts it with toPixels. Angle 90 with distance 4 gives a cosine near 0 and so 0;
         * angle 0 gives 4.
         */
        public int getOffsetX() {
            int offset = Double.valueOf(Math.cos(this.angle * (Math.PI / 180)) * this.distance).intValue();
            return ViewUtils.toPixels(offset);
        }

        /**
         * The y counterpart of getOffsetX: angle 90 with distance 4 gives 4, while angle 45 gives
         * 2.83, truncated to 2.
         */
        public int getOffsetY() {
            int offset = Double.valueOf(Math.sin(this.angle * (Math.PI / 180)) * this.distance).intValue();
            return ViewUtils.toPixels(offset);
        }

        public Integer getColorInt() {
            return ViewUtils.colorWithAlpha(this.color, this.opacity);
        }

        /**
         * radius is kept in dp and converted to px on each call.
         */
        public int getRadiusPx() {
            return ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), this.radius);
        }

        /**
         * Alias of getRadiusPx; getColor below is likewise an alias of getColorInt.
         */
        public int getBlurRadius() {
            return getRadiusPx();
        }

        public Integer getColor() {
            return getColorInt();
        }
    }

    public class CornerRadii {
        private int topLeft;
        private int topRight;
        private int bottomLeft;
        private int bottomRight;

        /**
         * Reads tl, tr, bl and br in dp, treating missing keys as 0, and converts each to px once
         * here.
         */
        public CornerRadii(JSONObject data) {
            try {
                this.bottomLeft = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), data.optInt("bl"));
                this.bottomRight = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), data.optInt("br"));
                this.topLeft = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), data.optInt("tl"));
                this.topRight = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), data.optInt("tr"));
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }

        /**
         * Eight values, an x and a y radius per corner, in the order top-left, top-right,
         * bottom-right, bottom-left. This is the layout Android's rounded-rectangle drawing calls
         * take.
         */
        public float[] getRadii() {
            return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        }

    }
}
