/*
 * Holds the button image names as string constants, each a bare file name with the shared
 * abbi_btn_ prefix and a .png suffix. No paths are stored, so whatever loads them must prepend its
 * base location. A constant only resolves when a file of exactly that name exists there.
 */
package abbi.io.abbisdk;

/** File names of the SDK's button images, loaded by ResourceCache from the SDK assets url. */
public class ButtonType {

    /**
     * Changing a value changes the file name requested at load time, so it must match the served
     * file letter for letter.
     */
    public static final String BACK_ICON = "abbi_btn_back_icon.png";
    public static final String CHANGE_LANGUAGE_ICON = "abbi_btn_change_language_icon.png";
    public static final String CHECKED = "abbi_btn_checked.png";
    public static final String CLOSE = "abbi_btn_close.png";
    public static final String CLOSE_BUTTON_IMAGE = "abbi_btn_close_button_image.png";
    public static final String CLOSE_ICON = "abbi_btn_close_icon.png";
    public static final String LAUNCHER_ICON = "abbi_btn_launcher_icon.png";
    public static final String MAIN_ICON = "abbi_btn_main_icon.png";
    public static final String MENU_ICON = "abbi_btn_menu_icon.png";
    public static final String MORE_ICON = "abbi_btn_more_icon.png";
    public static final String PLUS = "abbi_btn_plus.png";
    public static final String PREVIEW_ANOTHER_ICON = "abbi_btn_preview_another_icon.png";
    public static final String PREVIEW_BADGE_ICON = "abbi_btn_preview_badge_icon.png";
    public static final String REFRESH_CAMPAIGN_ICON = "abbi_btn_refresh_campaign_icon.png";
    public static final String SHOUT_OUT_ICON = "abbi_btn_shout_out_icon.png";
    public static final String STOP_PREVIEW_ICON = "abbi_btn_stop_preview_icon.png";
    public static final String SURVEY_ICON = "abbi_btn_survey_icon.png";
    public static final String SWT_ICON = "abbi_btn_swt_icon.png";
    public static final String UNCHECKED = "abbi_btn_unchecked.png";
    public static final String WALK_THRU_ICON = "abbi_btn_walk_thru_icon.png";
}
