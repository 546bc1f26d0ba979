/*
 * Shared styling values read by the SDK's UI code: paddings in pixels, a default text size, the
 * dialog theme resource, and colors as hex strings that callers such as createInputField turn into
 * ints with Color.parseColor. Everything except the theme ids and overlayColor is a mutable
 * static, so a change applies to every later reader.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

/**
 * Theme dimensions and colors.
 */

public class ThemeColors {

    public static String version = "1.3.0";

    /**
     * Computed once, from dp, when the class is first initialized.
     */
    public static int paddingSmall = ViewUtils.dpToPx(4);
    public static int paddingMedium = ViewUtils.dpToPx(8);
    public static int paddingLarge = ViewUtils.dpToPx(16);

    public static int textSizeDefault = 15;

    public static final int dialogTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;
    public static final int DIALOG_THEME = dialogTheme;

    public static String primaryColor = "#338FFC";
    /**
     * Both are copied from primaryColor at class initialization, so assigning primaryColor later
     * does not change them.
     */
    public static String PRIMARY_COLOR = primaryColor;
    public static String BUTTON_BACKGROUND = primaryColor;
    public static String errorColor = "#d64518";
    public static String textColor = "#222222";
    public static String hintColor = "#c0c6d5";
    public static String secondaryTextColor = "#888888";

    public static String errorRedColor = "#EF5350";
    /**
     * Black at alpha 200 of 255, about 78% opaque.
     */
    public static final int overlayColor = Color.argb(200, 0, 0, 0);
    /**
     * Color.parseColor reads an eight-digit string as alpha first, then red, green and blue.
     */
    public static String greenColor = "#FF00B768";
    public static String mutedPinkColor = "#be6e96";
    public static String pinkColor = "#FFFF76A7";
    public static String lightGrayColor = "#E5E5E5";
    public static String darkBlueColor = "#FF0062D8";
    public static String blueColor = "#FF0084FF";
    public static String grayColorLight = "#cccccc";
    public static String accentBlueColor = "#FF0078FF";
    public static String translucentTextColor = "#82333333";
    public static String darkTextColor = "#FF333333";
    public static String translucentBlackColor = "#4D000000";
    public static String lightWhiteColor = "#f0ffffff";
    public static String redPinkColor = "#ff0960";
    public static String darkGrayColor = "#FF3B3B3B";
    public static String grayColorMedium = "#FF939393";
    public static String grayColorDim = "#969696";
    public static String lightPinkColor = "#FF7BB0";
    public static String yellowColor = "#FFEF00";
    public static String greenAltColor = "#FF1CD986";
    public static String deepBlueColor = "#0006ee";
    public static String darkPinkColor = "#FF6B0B3E";
    public static String whiteColor = "#FFFFFF";
    public static String yellowAltColor = "#FFE235";
    public static String darkGrayAltColor = "#313131";
    public static String blueAltColor = "#FF0058CB";

}
