/*
 * Provides a text span that draws and measures text with a typeface looked up by family name
 * through EventFilter, using the current activity as context. Both the draw pass and the measure
 * pass go through the same helper. That helper swaps in the resolved typeface and imitates any
 * bold or italic style the old paint had but the new typeface lacks. If no typeface was resolved,
 * the paint is left untouched.
 */
package abbi.io.abbisdk;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontSpan extends TypefaceSpan {

    private final Typeface typeface;

    /**
     * Instantiates a new FontSpan
     * @param family The font family for this typeface.  Examples include
     * "monospace", "serif", and "sans-serif"
     */
    public FontSpan(String family) {
        super(family);
        // Resolved once at construction, so a later change of activity does not affect this span;
        // a null result makes every apply call a no-op.
        typeface = EventFilter.getInstance().getTypeface(AppInspector.getInstance().getCurrentActivity(),family);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        if (paint == null || tf == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // Keeps only the style bits the old paint wanted but the new typeface cannot supply; e.g.
        // old BOLD_ITALIC (3) and tf BOLD (1) gives 3 & ~1 = 2, so only italic is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // Italic is imitated by skewing glyphs horizontally, since the typeface itself has no
            // italic style.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
