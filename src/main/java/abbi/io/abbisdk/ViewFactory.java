/*
 * Builds Android views from content-element descriptions and their parsed styles, and decorates
 * them with fonts, text, backgrounds, borders, gradients and shadows. createView is the main
 * entry: it maps the element's type string to a view kind, configures it with the helpers here,
 * and wraps it in a container with a shadow sibling when the style asks for a background shadow.
 * Nearly every visual path ends in applySizeAndMargins, which turns the style's width, height,
 * position, margins and alignment into RelativeLayout size and margins measured against the
 * container's params. applyBackground and applyShadow each replace the view's layout params with
 * fresh ones, so size and position set before they run are lost. Most failures are logged and turn
 * into a null view or an unchanged one instead of an exception.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewFactory {

    /**
     * Joins getTextFont and getTextTransform with an underscore and matches the pair in either
     * order, so "italic_bold" and "bold_italic" both give BOLD_ITALIC. Any other pair, including
     * "bold_bold" or a null part (which concatenates as "null"), falls to NORMAL.
     */
    private static int toTypefaceStyle(ViewStyle style) {
        switch (style.getTextFont() + "_" + style.getTextTransform()) {
            case "bold_none":
            case "none_bold":
                return Typeface.BOLD;
            case "italic_none":
            case "none_italic":
                return Typeface.ITALIC;
            case "bold_italic":
            case "italic_bold":
                return Typeface.BOLD_ITALIC;
            default:
                return Typeface.NORMAL;
        }
    }

    public static CtaView createCloseButton(long promotionId, CtaEvent.CtaListener listener) {
        CtaView closeButton = null;

        String imageUrl = ButtonType.CLOSE_BUTTON_IMAGE;

        try {
            // WRAP_CONTENT is only the starting value; width and height are overwritten just below
            // with fixed raw pixel sizes, and the margins are raw pixels too.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            containerParams.topMargin = 20;
            containerParams.rightMargin = 20;
            containerParams.width = 80;
            containerParams.height = 80;
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton = createImage(ABBI.getInstance().getApplicationContext(), containerParams, imageUrl);
            closeButton.setCta("abbi://close");
            closeButton.setCtaId(-1);
            closeButton.setPromotionId(promotionId);
            closeButton.setContentDescription("close");
            // Accessibility handling follows the app-wide config flag rather than anything in the
            // style.
            closeButton.setAppAccessibilityEnabled(AppInspector.getInstance().getConfig().isAccessibilityEnabled());

            // A null listener leaves the button inert while still returning it.
            if (listener != null) {
                closeButton.setClickable(true);
                closeButton.setCtaListener(listener);
            }
            closeButton.setTag("WALKME_VIEW");
        } catch (Exception ex) {
            AbbiLog.error("Failed creating 'X' button. message: %s. promotionId: %d. ", ex.getMessage(), promotionId);
            closeButton = null;
        }

        return closeButton;
    }

    /**
     * Computes the pixel size at which ResourceCache decodes the image; the view's layout size is
     * set later by applySizeAndMargins. An "auto" side is derived from the other side and the
     * aspect ratio, e.g. height resolving to 200 with ratio 1.5 gives width 300, and width 300
     * with ratio 1.5 gives height 200.
     */
    private static CtaView createSizedImage(Context context, ViewGroup.LayoutParams params, RelativeLayout.LayoutParams containerParams, String imageUrl, ViewStyle style) {
        // create the wm image
        CtaView abbiImage = new CtaView(context, style);
        abbiImage.setLayoutParams(params);

        // get width/height
        int width;
        int height;

        if (style.getWidth().equals("auto")) {
            int si = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
            width = (int) (si * style.getAspectRatio());
        } else {
            width = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
        }

        if (style.getHeight().equals("auto")) {
            int si = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
            height = (int) (si / style.getAspectRatio());
        } else {
            height = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
        }

        // Load
        ResourceCache.getInstance().loadImage(imageUrl, abbiImage, width, height);

        // return
        return abbiImage;
    }

    /**
     * Loads the image at whatever size ResourceCache chooses, with no style attached to the view.
     */
    private static CtaView createImage(Context context, ViewGroup.LayoutParams params, String imageUrl) {
        // create the wm image
        CtaView abbiImage = new CtaView(context, null);
        abbiImage.setLayoutParams(params);

        // Load
        ResourceCache.getInstance().loadImage(imageUrl, abbiImage);

        // return
        return abbiImage;
    }

    /**
     * Crops the input to a rounded rectangle and optionally frames it with a border. getWidthPx
     * serves as the border width and padding, getHeightPx (scaled by ViewUtils.scaleSize) as the
     * corner radius. A 100x60 input with widthPx 4 gives a 108x68 output with the image drawn at
     * (4,4)-(104,64). A null style gives no padding, square corners and no border.
     */
    public static Bitmap createRoundedBitmap(Bitmap input, ViewStyle style) {
        int borderSizePx = 0;
        if (style != null)
            borderSizePx = style.getWidthPx();
        final Bitmap output = Bitmap.createBitmap(input.getWidth() + borderSizePx * 2,
                input.getHeight() + borderSizePx * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(borderSizePx, borderSizePx, input.getWidth() + borderSizePx, input.getHeight() + borderSizePx);
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so the area outside the rounded mask stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // prepare canvas for transfer
        paint.setColor(0xff424242);
        final int borderRadius = ViewUtils.scaleSize(style != null ? style.getHeightPx() : 0);
        canvas.drawRoundRect(rectF, borderRadius, borderRadius, paint);
        // SRC_IN keeps the input's pixels only where the rounded rectangle was painted, which cuts
        // off the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, null, rect, paint);

        // The border is drawn only when there is padding for it and getShadowColor supplies its
        // color; otherwise the padding stays transparent.
        if (style != null && style.getWidthPx() > 0) {
            int halfStrokeSize = style.getWidthPx();
            Paint paintBorder = new Paint();
            paintBorder.setStrokeWidth(halfStrokeSize);
            if (style.getShadowColor() != null) {
                paintBorder.setColor(style.getShadowColor());
                paintBorder.setStrokeCap(Paint.Cap.ROUND);
                paintBorder.setStyle(Paint.Style.STROKE);
                paintBorder.setAntiAlias(true);
                // Grows the rect by half the stroke width so the stroke, centered on the rect's
                // edge, fills the padding. With widthPx 4 the rect 4..104 becomes 2..106 and the 4
                // px stroke covers 0..4 and 104..108.
                rectF.top = rectF.top - (halfStrokeSize / 2);
                rectF.left = rectF.left - (halfStrokeSize / 2);
                rectF.bottom = rectF.bottom + (halfStrokeSize / 2);
                rectF.right = rectF.right + (halfStrokeSize / 2);
                final RectF rectFBorder = rectF;
                canvas.drawRoundRect(rectFBorder, borderRadius, borderRadius, paintBorder);
            }
        }
        return output;
    }

    /**
     * Builds a shader in the view's local coordinates for a box sized from the style the same way
     * as createSizedImage. Only "linear" and "radial" types produce a shader; any other type, a
     * null type or null colors, or any exception gives null, and callers then keep their plain
     * paint.
     */
    private static Shader createGradientShader(RelativeLayout.LayoutParams containerParams, ViewStyle style, ViewStyle.Gradient gradient) {
        Shader shader = null;
        try {
            if (gradient.getType() != null && gradient.getColors() != null) {
                int[] shaderColors = gradient.getColors();

                int width; int height;

                if (style.getWidth().equals("auto")) {
                    int si = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
                    width = (int)(si * style.getAspectRatio());
                }
                else {
                    width  = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
                }

                if (style.getHeight().equals("auto")) {
                    int si = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
                    height = (int)(si / style.getAspectRatio());
                }
                else {
                    height = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
                }

                if (gradient.getType().equals("linear")) {

                    int[] coords = ViewUtils.getGradientPoints(gradient.getAngle(), width, height);
                    // Null color positions spread the colors evenly along the line, and CLAMP
                    // repeats the end colors beyond its endpoints.
                    shader = new LinearGradient(coords[0], coords[1], coords[2], coords[3], shaderColors, null, Shader.TileMode.CLAMP);

                }
                else if (gradient.getType().equals("radial")) {

                    // The radius uses the raw width and height strings, not the "auto"-derived
                    // sizes above. Off-center gradients get 1.5 times that radius, e.g. a 300x200
                    // box gives radius 200 when centered and 300 otherwise.
                    int[] coords = ViewUtils.getGradientPoints(gradient.getPosition(), width, height);
                    int minSize = Math.min(ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width),
                            ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height));

                    if (gradient.getPosition().equals("center"))
                        shader = new RadialGradient(coords[0], coords[1], minSize, shaderColors, null, Shader.TileMode.CLAMP);
                    else
                        shader = new RadialGradient(coords[0], coords[1], (int)(minSize*1.5), shaderColors, null, Shader.TileMode.CLAMP);

                }
            }
        }
        catch (Exception ex) {
            AbbiLog.error("failed to create gradient color " + ex.getMessage());
            shader = null;
        }

        return shader;
    }

    /**
     * Takes the font family from getTextShadow. "roboto" in any letter case maps to a system
     * sans-serif variant chosen by getLetterSpacing. Any other non-empty name goes to EventFilter.
     * An empty or null family, or an exception, returns null, and callers then fall back to the
     * default typeface.
     */
    public static Typeface createTypeface(Context context, ViewStyle style) {
        try {
            String textFamily = style.getTextShadow();
            if (!TextUtils.isEmpty(textFamily)) {
                if (textFamily.equalsIgnoreCase("roboto")) {
                    // especial default
                    return getRobotoTypeface(style.getLetterSpacing());
                } else {
                    return EventFilter.getInstance().getTypeface(context, textFamily);
                }
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }

        return null;
    }

    /**
     * Looks the weight up case-sensitively, e.g. "semibold" gives "sans-serif-medium", while an
     * unknown or null weight gives plain "sans-serif". The map is rebuilt on every call. Bold and
     * italic are applied afterwards by applyFont, not here.
     */
    private static Typeface getRobotoTypeface(String textWeight) {
        Map<String, String> robotoTypefaces = new HashMap<String, String>() {{
            put("ultralight", "sans-serif-thin");
            put("thin", "sans-serif-thin");
            put("semibold", "sans-serif-medium");
            put("medium", "sans-serif-medium");
            put("light", "sans-serif-light");
            put("bold", "sans-serif-bold");
            put("heavy", "sans-serif-black");
            put("black", "sans-serif-black");
            put("regular", "sans-serif");
        }};
        String roboto = robotoTypefaces.containsKey(textWeight) ? robotoTypefaces.get(textWeight) : "sans-serif";
        return Typeface.create(roboto, Typeface.NORMAL);
    }

    /**
     * Turns one content element into a view according to its type. "mask" and unknown types give
     * null, as does any exception, which is logged. forMeasure is only passed on to setupTextView.
     * When the style has a background shadow, the result is a full-size RelativeLayout holding the
     * shadow view and the element. Every non-null result gets the shared view tag.
     */
    public static View createView(Context context, WMPromotionObject renderScope, ContentElement walkMeItem, RelativeLayout.LayoutParams containerParams, boolean forMeasure, CtaEvent.CtaListener listener) {
        View customView = null;

        try {

            // generate style from item
            ViewStyle style = ComponentStyleFactory.createStyle(walkMeItem.getStyle());

            // Create view
            switch (walkMeItem.getType()) {
                case "url": {
                    // For a walkthrough, the tour's current step is rendered. The cast requires
                    // that object to be a PromotionStep; otherwise the exception ends in the outer
                    // catch.
                    WMPromotionObject promotionObject = renderScope.isWalkthrough() ?
                            ((Tour)renderScope).getCurrentStep() : renderScope;

                    customView = new PromotionView(context, (PromotionStep)promotionObject, style, walkMeItem, listener);
                    applyBackground(customView, containerParams, style);
                    break;
                }
                // An accessibility label is set only when the style has title text. The translated
                // "accessibilityLabel" is preferred, with the title text as fallback.
                case "img": {
                    // Create image layout params
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    AppCompatImageView imageView = null;

                    // create image source url & create image view
                    String imageUrl = walkMeItem.getUrl2();

                    String contentDescription = null;

                    if (!TextUtils.isEmpty(style.getTitleText())) {
                        String accessibilityLabelTranParams = TranslationStore.getInstance().translate(walkMeItem.getTranslatableFields(),
                                "accessibilityLabel");
                        if (TextUtils.isEmpty(accessibilityLabelTranParams))
                            accessibilityLabelTranParams = style.getTitleText();
                        contentDescription = accessibilityLabelTranParams;
                    }

                    // Load image
                    if (imageUrl.endsWith("gif") && (imageView == null)) {
                        try {
                            imageView = new GifView(context, null, style, imageUrl);
                            imageView.setLayoutParams(imageParams);
                            applySizeAndMargins(imageView, imageParams, containerParams, style);

                            if (style != null) {
                                if (!TextUtils.isEmpty(contentDescription)) {
                                    imageView.setContentDescription(contentDescription);
                                    imageView.setFocusable(true);
                                }
                                imageView.setScaleType(style.getScaleType());
                                // A missing opacity means fully opaque.
                                imageView.setAlpha(style.getOpacity() != null ? style.getOpacity() : 1);
                            }

                        } catch (Exception ex) {
                            AbbiLog.error(ex.getMessage());
                            imageView = null;
                        }
                    }
                    // applySizeAndMargins writes into imageParams, the same object
                    // createSizedImage set as the view's layout params, so the computed size and
                    // margins take effect without setting the params again.
                    if (imageView == null) {
                        imageView = ViewFactory.createSizedImage(context, imageParams, containerParams, imageUrl, style);
                        imageView.setScaleType(style.getScaleType());
                        imageView.setAlpha(style.getOpacity() != null ? style.getOpacity() : 1);
                        applySizeAndMargins(imageView, imageParams, containerParams, style);

                        if (!TextUtils.isEmpty(contentDescription)) {
                            imageView.setContentDescription(contentDescription);
                            imageView.setFocusable(true);
                        }
                    }

                    customView = imageView;

                    break;
                }
                // Plain text uses an ordinary TextView. All text, color, background and alignment
                // handling lives in setupTextView.
                case "text": {
                    TextView textView = new TextView(context);
                    customView = textView;
                    setupTextView(context, textView, walkMeItem, style, renderScope, containerParams, forMeasure, listener);
                    break;
                }
                case "checkbox-item": {
                    AppCompatCheckBox checkbox = new AppCompatCheckBox(context);
                    customView = checkbox;
                    setupTextView(context, checkbox, walkMeItem, style, renderScope, containerParams, forMeasure, listener);
                    // The font size is truncated before conversion, e.g. 15.5 becomes 15, and the
                    // indicator is drawn at half the pixel size: if dpToPx(16) gives 32, the box
                    // is 16 px square.
                    int size = ViewUtils.dpToPx((int) style.getFontSize());
                    // fix checkbox size
                    applyButtonDrawable(context, checkbox, android.R.attr.listChoiceIndicatorMultiple, size / 2);

                    break;
                }
                case "radio-item": {
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                    customView = radioButton;
                    setupTextView(context, radioButton, walkMeItem, style, renderScope, containerParams, forMeasure, listener);
                    int size = ViewUtils.dpToPx((int) style.getFontSize());
                    // fix radio button size
                    applyButtonDrawable(context, radioButton, android.R.attr.listChoiceIndicatorSingle, size / 2);

                    break;
                }
                // The translated "text" field wins over the element's own text. Rich text replaces
                // the plain text path entirely, and only the plain path applies the custom font. A
                // null plain text makes trim throw, so the whole element comes back null.
                case "btn": {
                    ButtonView button = new ButtonView(context, null, android.R.style.Holo_ButtonBar);
                    customView = button;
                    String text = TranslationStore.getInstance().translate(walkMeItem.getTranslatableFields(), "text");
                    if (TextUtils.isEmpty(text))
                        text = walkMeItem.getText();

                    if (walkMeItem.getRichText() != null) {

                        SpannableStringBuilder builder = DeltaTextBuilder.buildText(walkMeItem.getRichText(), renderScope.getPromotionId(), listener);
                        button.setText(builder);
                    } else {
                        // apply font, style, etc
                        applyFont(context, button, style);
                        button.setText(resolveText(context, text.trim()));
                    }

                    // apply style (color, etc)
                    applyTextEffects(button, containerParams, style);
                    applyAlignment(button, style);
                    // A font size of 0 keeps the button's default size.
                    if (style.getFontSize() != 0.0)
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.scaleSize(style.getFontSize()));

                    // getHint carries the text color string. A string Color.parseColor cannot read
                    // throws, and the outer catch turns that into a null view.
                    if (style.getHint() != null) {
                        button.setTextColor(Color.parseColor(style.getHint().trim()));
                    }

                    // Replaces the button's layout params and background, so layout settings made
                    // before this line do not survive.
                    applyBackground(customView, containerParams, style);

                    // image button
                    if (style.getImageStyle() != null &&
                            !TextUtils.isEmpty(style.getImageStyle().getImageUrl())) {
                        button.setStyle(style.getImageStyle());
                        String imageUrl = style.getImageStyle().getImageUrl();
                        ResourceCache.getInstance().loadImage(imageUrl, button);

                        if (!TextUtils.isEmpty(style.getImageStyle().getAccessibilityLabel())) {
                            String fullContentDesc = "";
                            String accessibilityLabelTranParams = TranslationStore.getInstance().translate(walkMeItem.getTranslatableFields(),
                                    "accessibilityLabel");
                            if (TextUtils.isEmpty(accessibilityLabelTranParams))
                                accessibilityLabelTranParams = style.getImageStyle().getAccessibilityLabel();

                            fullContentDesc = accessibilityLabelTranParams + " " + resolveText(context, text.trim());
                            button.setContentDescription(fullContentDesc);
                        }
                    }

                    // Buttons without an action keep no cta; when present, the timestamp is used
                    // as the promotion id.
                    if (!TextUtils.isEmpty(walkMeItem.getCta())) {
                        button.setCta(walkMeItem.getCta());
                        button.setCtaId(walkMeItem.getCtaId());
                        button.setPromotionId(walkMeItem.getTimestamp());
                        if (listener != null)
                            button.setCtaListener(listener);
                    }

                    // Clearing the transformation method stops a theme's all-caps transformation
                    // from changing the text.
                    button.setTransformationMethod(null);
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    button.setFocusable(true);
                    // Submit buttons are handed to a FormChangeListener so the form can control
                    // them.
                    if (walkMeItem.getCta().equals("abbi://submit") && listener instanceof FormChangeListener) {
                        ((FormChangeListener) listener).addSubmitView(button);
                    }

                    break;
                }
                case "rect": {
                    PromotionLayout promotionLayout = new PromotionLayout(context);
                    customView = promotionLayout;
                    applyBackground(customView, containerParams, style);
                    if (!TextUtils.isEmpty(walkMeItem.getCta())) {
                        promotionLayout.setCta(walkMeItem.getCta());
                        promotionLayout.setCtaId(walkMeItem.getCtaId());
                        promotionLayout.setPromotionId(walkMeItem.getTimestamp());
                        if (listener != null) {
                            promotionLayout.setClickable(true);
                            promotionLayout.setCtaListener(listener);
                            promotionLayout.setAppAccessibilityEnabled(AppInspector.getInstance().getConfig().isAccessibilityEnabled());
                        }
                        if (walkMeItem.getCta().equals("abbi://none")) {
                            promotionLayout.setFocusable(false);
                            promotionLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }

                    if (walkMeItem.getCta().equals("abbi://submit") && listener instanceof FormChangeListener) {
                        ((FormChangeListener) listener).addSubmitView(promotionLayout);
                    }
                    break;
                }
                case "mask":
                    break;
                // Groups and inputs are built by GroupBuilder and WidgetBuilder, which receive the
                // same scope, container params and listener.
                case "group": {
                    customView = GroupBuilder.createGroup(context, renderScope, walkMeItem, containerParams, listener);
                    break;
                }
                case "input": {
                    customView = WidgetBuilder.createWidget(context, renderScope, walkMeItem, containerParams, listener);
                    break;
                }
            }

            // The shadow view is added before the element, so it is drawn underneath it. If
            // building the wrapper fails, the bare element is kept.
            if (customView != null) {
                try {
                    if (style.getBackgroundShadow() != null) {
                        RelativeLayout itemContainer = new RelativeLayout(context);
                        itemContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        // apply shadow
                        FrameLayout shadowView = new FrameLayout(context);
                        applyShadow(shadowView, containerParams, style);
                        itemContainer.addView(shadowView);
                        itemContainer.addView(customView);
                        customView = itemContainer;
                    }
                } catch (Exception ex) {
                    AbbiLog.error("failed to add shadow " + ex.getMessage());
                }
                // The tag is set after wrapping, so a shadowed element carries it on the outer
                // container.
                customView.setTag("WALKME_VIEW");
            }
        } catch (Exception ex) {
            AbbiLog.logException(ex);
            customView = null;
        }

        // return view
        return customView;
    }


    /**
     * Text in square brackets names a string resource in the app's package, e.g. "[welcome_title]"
     * looks up welcome_title. If no resource exists or it is empty, the name is returned with all
     * brackets removed. Unbracketed text comes back unchanged. A null text throws inside the try
     * and returns "".
     */
    public static String resolveText(Context context, String txt) {
        try {
            if (txt.startsWith("[") && txt.endsWith("]")) {
                txt = txt.replace("[", "");
                txt = txt.replace("]", "");
                Resources r = context.getResources();
                int id = r.getIdentifier(txt, "string", context.getPackageName());
                if (id > 0) {
                    String str = r.getString(id);

                    if (!"".equals(str))
                        return str;
                }
            }
        } catch (Exception ex) {
            AbbiLog.error("txt: %s. error: %s", txt, ex.getMessage());
            return "";
        }

        return txt;
    }

    /**
     * Resolves the theme attribute to a drawable and wraps it in a LayerDrawable whose intrinsic
     * width and height report size, so the compound button lays out its indicator at size x size.
     * The drawable comes from the system Resources, so an id that is not a framework resource
     * throws, and the button keeps its default indicator after the error is logged.
     */
    private static void applyButtonDrawable(Context context,
                                            CompoundButton checkbox
            , int attribute
            , final int size) {
        try {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(attribute, typedValue, true);
            int attributeResourceId = typedValue.resourceId;
            Drawable drawable = null;

            // The theme-aware getDrawable overload exists only from Lollipop onward; older
            // versions use the theme-less call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = Resources.getSystem().getDrawable(attributeResourceId, context.getTheme());
            } else {
                drawable = Resources.getSystem().getDrawable(attributeResourceId);
            }
            if (drawable != null) {
                LayerDrawable drawable2 = new LayerDrawable(new Drawable[]{drawable}) {
                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }
                };
                checkbox.setButtonDrawable(drawable2);
            }
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }
    }

    /**
     * Configures a TextView or a subclass such as a checkbox or radio button, either from rich
     * text or from plain, possibly translated text. Both paths end with the accessibility hint,
     * text effects, alignment and smoother paint flags. A bad color string or a null alignment key
     * throws out of this method to the caller.
     */
    public static void setupTextView(Context context,
                                     TextView textView,
                                     ContentElement walkMeItem,
                                     ViewStyle style,
                                     WMPromotionObject renderScope,
                                     RelativeLayout.LayoutParams containerParams,
                                     boolean forMeasure,
                                     CtaEvent.CtaListener listener) {
        if (walkMeItem.getRichText() != null) {
            SpannableStringBuilder builder = DeltaTextBuilder.buildText(walkMeItem.getRichText(), renderScope.getPromotionId(), listener);
            // These LinearLayout params are temporary: applyBackground below replaces them with
            // RelativeLayout params.
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setText(builder);
            boolean found = false;
            // LinkMovementMethod is installed only when a clickable span exists, so plain rich
            // text does not take over touch handling. If the span scan fails, it is installed
            // anyway so links keep working.
            try {
                ClickableSpan spans[] = builder.getSpans(0, builder.length(), ClickableSpan.class);
                for (Object span : spans) {
                    if (span instanceof ClickableSpan) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception ex) {
                AbbiLog.error("failed to get all the objectSpans " + ex.getMessage());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            applyBackground(textView, containerParams, style);
            textView.setFocusable(true);
        } else {
            // init text view param
            textView.setGravity(Gravity.CENTER);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            textView.setSingleLine(false);
            // setLines fixes both the minimum and maximum at 5, and setMaxLines then raises the
            // maximum, so the view is 5 to 10 lines tall.
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setFocusable(true);

            // apply font, style, etc
            applyFont(context, textView, style);

            String textTranParams = TranslationStore.getInstance().translate(walkMeItem.getTranslatableFields(), "text");
            String text = "";
            if (TextUtils.isEmpty(textTranParams)) {
                text = walkMeItem.getText();
            } else {
                text = textTranParams;
            }

            textView.setText(resolveText(context, text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.scaleSize(style.getFontSize()));
            String c = style.getHint();
            // Only strings longer than two characters are tried as colors. Color.parseColor still
            // throws on anything it cannot read, and that exception is not caught here.
            if (c != null && c.length() > 2)
                textView.setTextColor(Color.parseColor(style.getHint()));

            // apply size/background effects + layout params
            applyBackground(textView, containerParams, style);
            if (style.getTintColor() == null)
                textView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Sets the TextView hint, shown when the text is empty and read by accessibility services.
        // The translated "accessibilityHint" wins over getBodyText.
        if (!TextUtils.isEmpty(style.getBodyText())) {
            String accessibilityHintTranParams = TranslationStore.getInstance().translate(walkMeItem.getTranslatableFields(),
                    "accessibilityHint");
            if (TextUtils.isEmpty(accessibilityHintTranParams))
                accessibilityHintTranParams = style.getBodyText();
            textView.setHint(accessibilityHintTranParams);
        }
        applyTextEffects(textView, containerParams, style);
        // Runs after the CENTER gravity set above on the plain path, so the style's alignment
        // overrides that default.
        applyAlignment(textView, style);
        // Needed after applyFont, because an underline there replaces all paint flags with
        // UNDERLINE alone.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * A null typeface from createTypeface still gets the bold or italic style, since TextView then
     * picks the default typeface in that style. Failures keep the current font and are logged at
     * info level.
     */
    private static void applyFont(Context context, TextView text, ViewStyle style) {

        String textFamily = style.getTextShadow();
        try {
            Typeface typeface = createTypeface(context, style);
            text.setTypeface(typeface, toTypefaceStyle(style));

            // setPaintFlags replaces every flag with UNDERLINE, so callers OR in anti-alias and
            // subpixel flags afterwards.
            if ("underline".equals(style.getTextGravity()))
                text.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        } catch (Exception ex) {
            AbbiLog.info("==ERR Failed to apply custom font [" + textFamily + "] ==> Default Font" + ex.getLocalizedMessage());
        }
    }

    /**
     * Stacks a filled background layer and a border layer into one LayerDrawable, set as the
     * view's background. It also gives the view new RelativeLayout params from
     * applySizeAndMargins. The background comes from a gradient or, failing that, the tint color,
     * and the border only from a positive getWidthPx. With neither, the view's background is left
     * as it was, but its layout params are still replaced.
     */
    public static void applyBackground(View customView, RelativeLayout.LayoutParams containerParams, ViewStyle style) {

        ArrayList<Drawable> drawables = new ArrayList<>();

        ShapeDrawable rectShapeBackground = new ShapeDrawable();
        ShapeDrawable rectShapeBorder = new ShapeDrawable();
        float[] cornerRadii;

        // Explicit radii come from the style. RoundRectShape needs eight values, one x/y pair per
        // corner. Otherwise getHeightPx rounds all four corners equally, and 0 gives square
        // corners.
        if (style.getCornerRadii() != null) {
            cornerRadii = style.getCornerRadii().getRadii();
        } else {
            float radius = style.getHeightPx() != 0 ? style.getHeightPx() : 0;
            cornerRadii = new float[]{
                    radius, radius, radius, radius,
                    radius, radius, radius, radius,
            };
        }

        rectShapeBackground.setShape(new RoundRectShape(cornerRadii, null, null));

        if (style.getBackgroundGradient() != null) {
            Shader shader = createGradientShader(containerParams, style, style.getBackgroundGradient());
            if (shader != null)
                rectShapeBackground.getPaint().setShader(shader);

            // A gradient layer is added even when shader creation failed, in which case it paints
            // with the default paint.
            drawables.add(rectShapeBackground);
        } else if (style.getTintColor() != null) {
            rectShapeBackground.getPaint().setColor(style.getTintColor());
            // The plain color is replaced at the end by the layer drawable, which always exists in
            // this branch.
            customView.setBackgroundColor(style.getTintColor());
            drawables.add(rectShapeBackground);
        }

        int halfStrokeSize = style.getWidthPx();

        if (halfStrokeSize > 0) {

            try {
                rectShapeBorder.setShape(new RoundRectShape(cornerRadii, null, cornerRadii));
                rectShapeBorder.getPaint().setStyle(Paint.Style.STROKE);
                rectShapeBorder.getPaint().setStrokeWidth(halfStrokeSize);

                if (style.getBorderGradient() != null) {
                    Shader shader = createGradientShader(containerParams, style, style.getBorderGradient());
                    if (shader != null)
                        rectShapeBorder.getPaint().setShader(shader);
                } else if (style.getShadowColor() != null) {
                    rectShapeBorder.getPaint().setColor(style.getShadowColor());
                }

                drawables.add(rectShapeBorder);
            } catch (Exception ex) {
                rectShapeBorder.setShape(new RoundRectShape(cornerRadii, null, cornerRadii));
                rectShapeBorder.getPaint().setStyle(Paint.Style.STROKE);
                rectShapeBorder.getPaint().setColor(Color.WHITE);
                rectShapeBorder.getPaint().setStrokeWidth(halfStrokeSize);
            }
        }

        customView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // required for disable hardware acceleration

        // apply margin
        RelativeLayout.LayoutParams scopeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        applySizeAndMargins(customView, scopeParams, containerParams, style);
        customView.setLayoutParams(scopeParams);

        if (drawables.size() > 0) {
            Drawable[] layerDrawables = drawables.toArray(new Drawable[drawables.size()]);
            LayerDrawable layerDrawable = new LayerDrawable(layerDrawables);
            int borderOffset = 0;

            // Every layer is inset by half the stroke width so the centered stroke stays inside
            // the view. With widthPx 6 the inset is 3 and the stroke covers pixels 0..6 from each
            // edge, and the fill lines up beneath it.
            if (halfStrokeSize > 0) {
                borderOffset = halfStrokeSize / 2;
            }

            for (int i = 0; i < layerDrawables.length; i++) {
                layerDrawable.setLayerInset(i, borderOffset, borderOffset, borderOffset, borderOffset);
            }

            ViewUtils.setBackground(customView, layerDrawable);
        }
    }

    /**
     * Computes the element's width and height, then margins that place it inside the container,
     * with the right and bottom margins taking up the remaining space. Width and height come from
     * the style, where "auto" uses the aspect ratio as in createSizedImage; a non-positive result
     * falls back to the view's unconstrained measured size. If parsing throws, the fallback is the
     * view's current width and height.
     */
    private static void applySizeAndMargins(View cloneView, RelativeLayout.LayoutParams scopeParams, RelativeLayout.LayoutParams containerParams, ViewStyle style) {

        int px = 0;
        int py = 0;
        int tw;
        int th;

        try {
            // prepare sizes (if needed)
            if (style.getWidth().equals("auto")) {
                int si = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
                px = (int) (si * style.getAspectRatio());
            } else {
                px = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
            }

            if (style.getHeight().equals("auto")) {
                int si = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
                py = (int) (si / style.getAspectRatio());
            } else {
                py = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
            }

            cloneView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            tw = cloneView.getMeasuredWidth();
            th = cloneView.getMeasuredHeight();
        } catch (Exception ex) {
            tw = cloneView.getWidth();
            th = cloneView.getHeight();
        }

        // A style size of 0 or less means the view's natural measured size is used instead.
        if (px > 0)
            scopeParams.width = px;
        else {
            px = tw;
            scopeParams.width = tw;
        }

        if (py > 0)
            scopeParams.height = py;
        else {
            py = th;
            scopeParams.height = th;
        }

        // start from the style's position
        int dpLeft = style.getPosX();
        int dpTop = style.getPosY();

        // let's calc the margins now
        if (style.getMarginBottom() >= 0) {
            if (dpTop > 0)
                dpTop = containerParams.height - dpTop + style.getMarginBottom();
            else
                dpTop = containerParams.height - py + style.getMarginBottom();
        }

        if (style.getMarginTop() >= 0)
            dpTop = style.getMarginTop();

        if (style.getMarginLeft() >= 0)
            dpLeft = style.getMarginLeft();

        if (style.getMarginRight() >= 0)
            dpLeft = containerParams.width - dpLeft + style.getMarginRight();

        // When all four of these style values are present, the position starts at 0,0 and the
        // alignment below alone decides it.
        if (style.getTextColorHex() != null && style.getTextStyle() != null && style.getImageScale() != null && style.getBorderColor() != null) {
            dpLeft = 0;
            dpTop = 0;
        }

        // calculate vertical align
        if (py < containerParams.height) {

            String align = (style.getTextColorHex() != null) ? style.getTextColorHex() : style.getUrl();
            if (align != null) {
                boolean doAlign = true;
                switch (align) {
                    case "top":
                        dpTop = 0;
                        break;
                    case "bottom":
                        dpTop = containerParams.height - py;
                        break;
                    case "middle":
                        dpTop = (containerParams.height / 2) - (py / 2);
                        break;
                    default:
                        doAlign = false;
                }

                // V offset
                if (doAlign) {
                    // The offset is parsed from getImageScale against the container height when
                    // getTextColorHex is set; otherwise posY is added.
                    dpTop += (style.getTextColorHex() != null) ? ActivityHelper.parseDimension("y", style.getImageScale(), containerParams.height) : style.getPosY();
                }
            }

        }

        // calculate horizontal align
        if (px < containerParams.width) {

            String align = (style.getTextStyle() != null) ? style.getTextStyle() : style.getTag();
            if (align != null) {
                boolean doAlign = true;
                switch (align) {
                    case "left":
                        dpLeft = 0;
                        break;
                    case "right":
                        dpLeft = containerParams.width - px;
                        break;
                    case "center":
                        dpLeft = (containerParams.width / 2) - (px / 2);
                        break;
                    default:
                        doAlign = false;
                }

                // H offset
                if (doAlign) {
                    dpLeft += (style.getTextStyle() != null) ? ActivityHelper.parseDimension("x", style.getBorderColor(), containerParams.width) : style.getPosX();
                }
            }

        }

        // validate
        if (dpLeft < 0)
            dpLeft = 0;
        if (dpTop < 0)
            dpTop = 0;

        // The right and bottom margins take the space left over, e.g. 1080 - 300 - 780 = 0. They
        // are 0 when the element is as wide or tall as the container or larger.
        int dpRight = containerParams.width > scopeParams.width ? containerParams.width - scopeParams.width - (dpLeft > 0 ? dpLeft : 0) : 0;
        int dpBottom = containerParams.height > scopeParams.height ? containerParams.height - scopeParams.height - (dpTop > 0 ? dpTop : 0) : 0;
        scopeParams.setMargins(dpLeft, dpTop, dpRight, dpBottom);
    }

    /**
     * Aligns text from getLineColor and pads the aligned side by getGravity dp, which also zeroes
     * the other padding. EditText gets only horizontal gravity, other views are also centered
     * vertically. A null key throws on the string switch, and "center" and unknown keys both
     * center.
     */
    private static void applyAlignment(TextView textView, ViewStyle style) {
        if (textView == null || style == null)
            return;

        switch (style.getLineColor()) {
            case "left":
                textView.setGravity(textView instanceof EditText ? Gravity.LEFT : Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setPadding(ViewUtils.dpToPx(style.getGravity()), 0, 0, 0);
                break;
            case "right":
                textView.setGravity(textView instanceof EditText ? Gravity.RIGHT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                textView.setPadding(0, 0, ViewUtils.dpToPx(style.getGravity()), 0);
                break;
            case "center":
            default:
                textView.setGravity(textView instanceof EditText ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        }
    }

    /**
     * Both effects go onto the text paint: a drop shadow under the glyphs, and a gradient shader
     * that fills the glyphs themselves, sized to the style's box.
     */
    private static void applyTextEffects(TextView textView, RelativeLayout.LayoutParams containerParams, ViewStyle style) {
        if (style.getShadow() != null) {
            ViewStyle.Shadow shadowStyle = style.getShadow();
            textView.getPaint().setShadowLayer(shadowStyle.getBlurRadius(), shadowStyle.getOffsetX(), shadowStyle.getOffsetY(), shadowStyle.getColor());
        }

        if (style.getGradient() != null) {
            Shader shader = createGradientShader(containerParams, style, style.getGradient());
            if (shader != null) {
                textView.getPaint().setShader(shader);
            }
        }
    }

    /**
     * Sizes and positions the shadow view like the element, then enlarges it by shadowSize (1.5
     * times the blur radius) on every side plus the offset on the side the shadow falls toward.
     * The shape is inset back by the same amounts, so it sits exactly over the element while its
     * shadow has room to draw. With no background shadow the view is left untouched.
     */
    public static void applyShadow(View cloneView, RelativeLayout.LayoutParams containerParams, ViewStyle style) {
        ViewStyle.Shadow backgroundShadow = style.getBackgroundShadow();
        if (backgroundShadow != null) {
            ShapeDrawable rectShapeBackground = new ShapeDrawable();

            float[] cornerRadii;
            if (style.getCornerRadii() != null) {
                cornerRadii = style.getCornerRadii().getRadii();
            } else {
                float radius = style.getHeightPx() != 0 ? style.getHeightPx() : 0;
                cornerRadii = new float[]{
                        radius, radius, radius, radius,
                        radius, radius, radius, radius,
                };
            }

            int shadowSize = (int) (backgroundShadow.getBlurRadius() * 1.5);

            rectShapeBackground.setShape(new RoundRectShape(cornerRadii, null, null));
            rectShapeBackground.getPaint().setColor(Color.TRANSPARENT);
            rectShapeBackground.getPaint().setShadowLayer(backgroundShadow.getBlurRadius(), backgroundShadow.getOffsetX(), backgroundShadow.getOffsetY(), backgroundShadow.getColor());

            cloneView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // required for disable hardware acceleration

            // apply margin
            RelativeLayout.LayoutParams scopeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            applySizeAndMargins(cloneView, scopeParams, containerParams, style);

            // Example: blur 10 gives shadowSize 15; offset (4, -6) on a 200x100 element with
            // margins 50,80,30,20 gives a 234x136 view with margins 35,59,11,5 and insets
            // 15,21,19,15. The shape is then 200x100 at left 50, top 80, exactly over the element.
            scopeParams.width += shadowSize * 2;
            scopeParams.width += Math.abs(backgroundShadow.getOffsetX());
            scopeParams.height += shadowSize * 2;
            scopeParams.height += Math.abs(backgroundShadow.getOffsetY());
            scopeParams.setMargins(scopeParams.leftMargin - shadowSize - ((backgroundShadow.getOffsetX() < 0) ? Math.abs(backgroundShadow.getOffsetX()) : 0),
                    scopeParams.topMargin - shadowSize - ((backgroundShadow.getOffsetY() < 0) ? Math.abs(backgroundShadow.getOffsetY()) : 0),
                    scopeParams.rightMargin - shadowSize - ((backgroundShadow.getOffsetX() > 0) ? Math.abs(backgroundShadow.getOffsetX()) : 0),
                    scopeParams.bottomMargin - shadowSize - ((backgroundShadow.getOffsetY() > 0) ? Math.abs(backgroundShadow.getOffsetY()) : 0));
            cloneView.setLayoutParams(scopeParams);

            Drawable[] drawables = {rectShapeBackground};
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            layerDrawable.setLayerInset(0, shadowSize + ((backgroundShadow.getOffsetX() < 0) ? Math.abs(backgroundShadow.getOffsetX()) : 0),
                    shadowSize + ((backgroundShadow.getOffsetY() < 0) ? Math.abs(backgroundShadow.getOffsetY()) : 0),
                    shadowSize + ((backgroundShadow.getOffsetX() > 0) ? Math.abs(backgroundShadow.getOffsetX()) : 0),
                    shadowSize + ((backgroundShadow.getOffsetY() > 0) ? Math.abs(backgroundShadow.getOffsetY()) : 0));

            ViewUtils.setBackground(cloneView, layerDrawable);
        }
    }
}
