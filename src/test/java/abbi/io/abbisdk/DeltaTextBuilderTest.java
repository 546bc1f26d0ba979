/*
 * Renders the "richtext" campaign definition and checks the spans it produces on the text: bold,
 * italic and colour ranges, a centred line and a link that reports its CTA when clicked.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeltaTextBuilderTest {

    // rich text widget: Quill delta -> styled lines, numbered list, alignment; a link is a CTA of the campaign
    @Test
    public void deltaBecomesSpansAndLinkIsCta() throws Exception {
        // Ui.show records each CTA the view reports in ctas, which the final assertion reads.
        Ui ui = Ui.show(Ui.activity(), "richtext");

        TextView text = Ui.text(ui.view, "Read the terms\n1.  First\n2.  Second");
        Spanned s = (Spanned) text.getText();
        // Span positions are found by searching the plain text, so the checks do not depend on
        // fixed offsets.
        int terms = s.toString().indexOf("the terms"), second = s.toString().indexOf("Second");
        StyleSpan bold = s.getSpans(terms, terms + 1, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // The bold run covers exactly "the terms", 9 characters.
        assertEquals(terms + 9, s.getSpanEnd(bold));
        assertEquals(Typeface.ITALIC, s.getSpans(second, second + 1, StyleSpan.class)[0].getStyle());
        assertEquals(Color.RED, s.getSpans(second, second + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        AlignmentSpan center = s.getSpans(second, second + 1, AlignmentSpan.class)[0];
        assertEquals(Layout.Alignment.ALIGN_CENTER, center.getAlignment());
        // The centre span starts at the list marker, so it covers the whole line, not just the
        // styled word.
        assertEquals(s.toString().indexOf("2."), s.getSpanStart(center));
        // "Read " carries no link; only the linked words are clickable.
        assertEquals(0, s.getSpans(0, terms, ClickableSpan.class).length);

        s.getSpans(terms, terms + 1, ClickableSpan.class)[0].onClick(text);
        assertEquals("[abbi://custom/terms#-1]", ui.ctas.toString());
    }
}
