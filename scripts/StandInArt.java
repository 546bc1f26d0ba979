// Makes the stand-in server's copies of the SDK's own images (DrawableIds, ButtonType, the rating images), which are
// served from the SDK's asset host and can't be had: each is one solid shape at the size its view shows it (1 px = 1 dp),
// in a colour that tells it from its neighbours; a control that shows by its image alone gets a word on it.
// Run: java scripts/StandInArt.java src/test/resources/server/assets
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class StandInArt {
    static final String BLUE = "#338FFC", RED = "#EF5350", GREEN = "#00B768", WHITE = "#FFFFFF";
    static File out;
    static Font font;

    // name, canvas w x h, shape ('o' circle, 'r' rounded square) of size s centred, fill, word, word colour
    static void art(String name, int w, int h, char shape, int s, String fill, String word, String ink) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The shape is clamped to the canvas on each side, so a 24 x 18 canvas with s = 24 gives a
        // 24 x 18 rounded square.
        int sw = Math.min(s, w), sh = Math.min(s, h);
        // This centres the shape. An 80 px canvas with a 60 px circle leaves a 10 px transparent
        // margin all round.
        double x = (w - sw) / 2.0, y = (h - sh) / 2.0;
        g.setColor(Color.decode(fill));
        // The rounded square's corner arc is a third of its height: 40 px gives about 13.3 px.
        g.fill(shape == 'o' ? new Ellipse2D.Double(x, y, sw, sh) : new RoundRectangle2D.Double(x, y, sw, sh, sh / 3.0, sh / 3.0));
        if (word != null) {
            // A circle gets less text width than a square because its sides curve in. A 40 px
            // circle allows 31.2 px; a 40 px square allows 35.2 px.
            double room = sw * (shape == 'o' ? 0.78 : 0.88);
            // The starting size is 14, or 40% of the shape's height if that is smaller. A 16 px
            // shape starts at 6.4.
            float size = Math.min(14f, sh * 0.4f);
            FontMetrics m;
            // The font kept is the last one measured, which is half a point above the final size.
            // Shrinking stops once the word fits or the size reaches 5, so a long word on a small
            // shape can still be wider than the room.
            do {
                m = g.getFontMetrics(font.deriveFont(size));
                size -= 0.5f;
            } while (m.stringWidth(word) > room && size > 5);
            g.setFont(m.getFont());
            g.setColor(Color.decode(ink));
            // The word is centred across the canvas. The baseline is set so that the
            // ascent-plus-descent box is centred vertically.
            g.drawString(word, (float) (w - m.stringWidth(word)) / 2, (float) (h - m.getAscent() - m.getDescent()) / 2 + m.getAscent());
        }
        g.dispose();
        // Writes name.png into the output folder, replacing any file of that name.
        ImageIO.write(img, "png", new File(out, name + ".png"));
    }

    /**
     * A plain shape that fills its square canvas, with no word. The font is not needed.
     */
    static void shape(String name, int size, char shape, String fill) throws Exception {
        art(name, size, size, shape, size, fill, null, null);
    }

    /**
     * A shape that fills its square canvas and carries a word, so the font must already be loaded.
     */
    static void button(String name, int size, char shape, String fill, String word, String ink) throws Exception {
        art(name, size, size, shape, size, fill, word, ink);
    }

    public static void main(String[] args) throws Exception {
        // The output folder comes from the first argument, and it is required.
        out = new File(args[0]);
        out.mkdirs();
        // createFont yields a 1 pt font; every size used is derived from it. It must be loaded
        // before the first call that draws a word.
        font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"));

        // power-mode main bubble: white on the bubble's coloured circle, or coloured on its white one; a word each state
        button("abbi_main_bubble", 39, 'o', WHITE, "MENU", "#0D47A1");
        button("abbi_state_two", 35, 'r', "#FFEBEE", "CAPTURE", "#B71C1C");
        // This image's canvas is larger than its circle, so the circle has a transparent border
        // around it.
        art("abbi_state_three", 80, 80, 'o', 60, WHITE, "PRECISE", "#B71C1C");
        button("abbi_state_four", 43, 'o', WHITE, "PREVIEW", "#1B5E20");
        button("abbi_state_five", 43, 'r', WHITE, "SIMULATE", "#1B5E20");
        button("abbi_state_six", 43, 'o', WHITE, "CAPTURE", "#313131");
        button("abbi_state_seven", 43, 'o', WHITE, "EDIT", "#880E4F");
        button("abbi_state_eight", 43, 'r', WHITE, "ELEMENT", "#1B5E20");
        art("abbi_state_nine", 70, 70, 'o', 60, "#9E9E9E", "CAPTURE", WHITE);
        art("abbi_state_ten", 70, 70, 'o', 60, "#1565C0", "NAVIGATE", WHITE);
        // secondary and navigate bubbles
        button("abbi_icon_warning", 33, 'r', WHITE, "EXIT", "#B71C1C");
        button("abbi_icon_check", 31, 'o', WHITE, "DONE", "#1B5E20");
        button("abbi_secondary_state_two", 25, 'o', "#1565C0", "NAV", WHITE);
        button("abbi_secondary_state_three", 25, 'o', "#C62828", "REC", WHITE);
        // precise-capture pill (white) and capture helpers
        button("abbi_x_button", 40, 'r', "#C62828", "CANCEL", WHITE);
        button("abbi_v_button", 40, 'r', "#2E7D32", "OK", WHITE);
        button("abbi_start_precise", 40, 'r', "#1565C0", "PRECISE", WHITE);
        button("abbi_start_precise_greyed", 40, 'r', "#E0E0E0", "PRECISE", "#616161");
        button("abbi_level_up", 40, 'r', "#6A1B9A", "UP", WHITE);
        button("abbi_level_down", 40, 'r', "#4527A0", "DOWN", WHITE);
        button("abbi_btn_plus", 26, 'o', WHITE, "ADD", "#0D47A1");
        button("abbi_draggable_image", 40, 'o', "#E65100", "DRAG", WHITE);
        button("abbi_btn_close", 36, 'o', WHITE, "CLOSE", "#313131");
        // bars: the badge beside the title closes the bar; action icons have their labels below
        button("abbi_power_mode_icon", 48, 'o', WHITE, "HIDE", "#0D47A1");
        button("abbi_editing_icon", 48, 'o', WHITE, "HIDE", "#880E4F");
        button("abbi_btn_preview_badge_icon", 48, 'o', WHITE, "HIDE", "#1B5E20");
        shape("abbi_app_info_icon", 24, 'o', BLUE);
        shape("abbi_exit_power_mode_icon", 24, 'o', RED);
        shape("abbi_btn_refresh_campaign_icon", 24, 'o', BLUE);
        shape("abbi_btn_stop_preview_icon", 24, 'r', RED);
        shape("abbi_discard_edits_icon", 24, 'o', RED);
        shape("abbi_save_edits_icon", 24, 'o', GREEN);
        shape("abbi_new_capture_icon", 48, 'o', RED);
        shape("abbi_captured_items_icon", 48, 'o', GREEN);
        shape("abbi_preview_edit_icon", 48, 'o', BLUE);
        shape("abbi_simulate_icon", 48, 'o', "#FF9800");
        button("abbi_btn_more_icon", 40, 'r', "#616161", "MORE", WHITE);
        shape("abbi_btn_preview_another_icon", 24, 'o', BLUE);
        shape("abbi_btn_change_language_icon", 24, 'o', "#009688");
        shape("abbi_loading", 48, 'o', BLUE);
        // progress tracker: drawn into 16 and 14 dp on the tracker's bar
        button("abbi_expand_icon", 16, 'r', WHITE, "\u2212", "#313131");
        button("abbi_collapse_icon", 14, 'r', WHITE, "+", "#313131");
        // step grid (labels below each icon); campaign types share their colour with the filter and connected art
        shape("abbi_step_icon", 40, 'o', BLUE);
        shape("abbi_captured_icon", 40, 'o', GREEN);
        shape("abbi_override_icon", 40, 'o', "#FFB300");
        shape("abbi_tooltip_icon", 40, 'o', "#7E57C2");
        shape("abbi_hotspot_icon", 40, 'o', "#FF9800");
        shape("abbi_form_icon", 40, 'o', "#009688");
        shape("abbi_split_icon", 24, 'r', "#8D6E63");
        shape("abbi_picker_icon", 40, 'o', "#BDBDBD");
        shape("abbi_picker_selected_icon", 40, 'o', "#3F51B5");
        // The only image with a non-square canvas; its rounded square is clamped to 24 x 18.
        art("abbi_check_icon", 24, 18, 'r', 24, GREEN, null, null);
        String[][] types = {{"launcher", "#E91E63"}, {"promotion", "#00ACC1"}, {"survey", "#7CB342"}, {"swt", "#5E35B1"}, {"walkthrough", "#546E7A"}};
        for (String[] t : types) {
            shape("abbi_" + t[0] + "_icon", 40, 'o', t[1]);
            // Every type gets a 40 px icon, but swt gets no connected image.
            if (!t[0].equals("swt"))
                shape("abbi_connected_" + t[0] + "_icon", 160, 'o', t[1]);
        }
        shape("abbi_btn_walk_thru_icon", 32, 'o', "#546E7A");
        shape("abbi_btn_shout_out_icon", 32, 'o', "#00ACC1");
        shape("abbi_btn_launcher_icon", 32, 'o', "#E91E63");
        shape("abbi_btn_survey_icon", 32, 'o', "#7CB342");
        shape("abbi_btn_swt_icon", 32, 'o', "#5E35B1");
        // captured items list
        shape("abbi_btn_checked", 24, 'o', GREEN);
        shape("abbi_btn_unchecked", 24, 'o', "#BDBDBD");
        // campaigns: the close button (80 px) and the rating images, off grey and on amber, each with its number
        button("abbi_btn_close_button_image", 80, 'o', "#424242", "CLOSE", WHITE);
        // Writes ten files: rating_off_1 to rating_off_5 and rating_on_1 to rating_on_5.
        for (int i = 1; i <= 5; i++) {
            button("abbi_rating_off_" + i, 40, 'o', "#E0E0E0", String.valueOf(i), "#424242");
            button("abbi_rating_on_" + i, 40, 'o', "#FFC107", String.valueOf(i), "#212121");
        }
    }
}
