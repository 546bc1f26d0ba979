/*
 * Turns a rich-text JSON object with an "ops" array (Quill-delta style) into a styled
 * SpannableStringBuilder for display. buildText walks the ops in order and resolves each insert to
 * text, either literally or through resolveMention for mention objects. buildSpan then wraps that
 * text with character styles and an optional CTA link. Text gathers in an accumulator until an op
 * carrying a newline ends the line. At that point the line is flushed to the output with any list
 * prefix, and an alignment span that detectRtl flips for right-to-left text.
 */
package abbi.io.abbisdk;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

class DeltaTextBuilder {

    /**
     * Returns 1 when the first strongly directional character found is
     * DIRECTIONALITY_RIGHT_TO_LEFT, and 0 when a left-to-right character comes first, when none is
     * found or when the scan fails. It scans the whole builder passed in from index 0, not only
     * the current line.
     */
    private static int detectRtl(SpannableStringBuilder spannableStringBuilder) {
        try {
            for (int i = 0; i < spannableStringBuilder.length(); i++) {
                byte dir = Character.getDirectionality(spannableStringBuilder.charAt(i));
                if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    break;
                } else if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    return 1;
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to check string direction " + e.getMessage());
        }
        return 0;
    }

    /**
     * Builds a fresh span for one op and applies each style attribute across the whole string,
     * from 0 to its length. Boolean flags are read with optBoolean, so a missing key means off.
     * String attributes are skipped when empty. A null attributes object yields plain text.
     */
    private static SpannableString buildSpan(String str, JSONObject item, long promotionId, CtaEvent.CtaListener listener) {
        SpannableString spannableString;
        try {
            spannableString = new SpannableString(str);
            JSONObject attributes = item.optJSONObject("attributes");
            if (attributes != null) {
                if (!attributes.optString("link").isEmpty()) {
                    // The link span is built over the string itself; a CTA id of -1 and the op's
                    // link value carry the action, tied to the promotion and, if given, the
                    // listener.
                    CtaTextSpan link = new CtaTextSpan(spannableString);
                    link.setCtaId(-1L);
                    link.setCta(attributes.optString("link"));
                    link.setPromotionId(promotionId);
                    if (listener != null) {
                        link.setCtaListener(listener);
                    }
                }
                if (attributes.optBoolean("bold")) {
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("italic")) {
                    spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("underline")) {
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributes.optString("font").isEmpty()) {
                    // A font failure is logged on its own so the other styles still apply.
                    try {
                        spannableString.setSpan(new FontSpan(attributes.optString("font")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AbbiLog.error("failed to set font typeface " + e.getMessage());
                    }
                }
                if (!attributes.optString("size").isEmpty()) {
                    int fontSize = ActivityHelper.parseDimension("fontSize", attributes.optString("size"), 1);
                    spannableString.setSpan(new AbsoluteSizeSpan(fontSize), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributes.optString("color").isEmpty()) {
                    Integer textColor = ViewUtils.parseColor(attributes.optString("color"), 1f);
                    if (textColor != null) {
                        spannableString.setSpan(new ForegroundColorSpan(textColor), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure drops this op's text entirely: an empty span is returned, so
            // nothing is appended for it.
            AbbiLog.error("Failed to buildSpannableString " + e.getMessage());
            spannableString = new SpannableString("");
        }
        return spannableString;
    }

    /**
     * Quill-style deltas put line attributes on the newline op, so text is buffered in accum and
     * only moved to output when a newline arrives. span_start marks where the current line begins
     * in output. Example: ops "A", "\n"{list:ordered}, "B", "\n"{list:ordered} give accum "A\n",
     * prefix "1.  ", then "B\n" with "2.  ". The result is "1.  A\n2.  B" once the last character
     * is trimmed. On an exception the partly built output is returned.
     */
    static SpannableStringBuilder buildText(JSONObject content, long promotionId, CtaEvent.CtaListener listener) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        SpannableStringBuilder accum = new SpannableStringBuilder();
        try {
            JSONArray ops = content.optJSONArray("ops");
            if (ops != null) {
                int span_start = 0;
                int list_index = 0;
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject rawSpan = ops.getJSONObject(i);
                    // An object insert is treated as a mention; other object inserts, such as one
                    // without a mention, leave text as "".
                    JSONObject resolveId = rawSpan.optJSONObject("insert");
                    String text = "";
                    if (resolveId != null) {
                        JSONObject mentionObj = resolveId.optJSONObject("mention");
                        if (mentionObj != null) {
                            text = resolveMention(mentionObj.optString("id"));
                        }
                    } else {
                        text = rawSpan.optString("insert");
                    }
                    // Text such as "\nHello" first closes the pending line unstyled, adds the
                    // newline, starts a new line and resets ordered numbering. The rest ("Hello")
                    // continues as ordinary text. A bare "\n" is not caught here because its
                    // length is 1.
                    if (text.startsWith("\n") && text.length() > "\n".length()) {
                        output.append(accum);
                        accum.clear();
                        output.append("\n");
                        span_start = output.length();
                        text = text.substring("\n".length());
                        list_index = 0;
                    }
                    accum.append(buildSpan(text, rawSpan, promotionId, listener));
                    // Any op whose text holds a newline ends the current line, and its own
                    // attributes decide the list prefix and alignment for everything buffered
                    // since span_start.
                    if (text.contains("\n")) {
                        JSONObject attributes = rawSpan.optJSONObject("attributes");
                        if (attributes != null) {
                            if (!attributes.optString("list").isEmpty()) {
                                // The prefix goes into output before accum, so it lands at the
                                // start of the line. Bullets and non-list lines reset the counter,
                                // so an ordered list after them starts again at 1.
                                String prefix = "";
                                if (attributes.optString("list").equals("bullet")) {
                                    prefix = "\u2022 ";
                                    list_index = 0;
                                } else if (attributes.optString("list").equals("ordered")) {
                                    list_index++;
                                    prefix = list_index + ".  ";
                                }
                                output.append(prefix);
                            } else {
                                list_index = 0;
                            }
                            output.append(accum);
                            if (!attributes.optString("align").isEmpty()) {
                                // ALIGN_NORMAL and ALIGN_OPPOSITE follow the text direction, so
                                // for right-to-left text "left" maps to OPPOSITE and "right" to
                                // NORMAL. This keeps the visual side the delta asked for. Unknown
                                // align values add no span.
                                int rtl = detectRtl(output);
                                switch (attributes.optString("align")) {
                                    case "left":
                                        if (rtl == 1) {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), span_start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), span_start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        break;
                                    case "right":
                                        if (rtl == 1) {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), span_start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), span_start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        break;
                                    case "center":
                                        output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), span_start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                }
                            }
                            span_start = output.length();
                            accum.clear();
                        } else {
                            output.append(accum);
                            span_start = output.length();
                            accum.clear();
                            list_index = 0;
                        }
                    }
                }
                // Drops the final character, which is the last line's newline when the ops end
                // with one, so no blank line trails the text.
                if (output.length() > 0) {
                    output.delete(output.length() - 1, output.length());
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return output;
    }

    /**
     * An empty evaluation becomes a single space, so the mention still occupies room. A value
     * wrapped in single quotes has them stripped: "'Dana'" becomes "Dana".
     */
    private static String resolveMention(String mention) {
        String resolve = ExpressionEvaluator.evaluate(mention);
        if (TextUtils.isEmpty(resolve)) {
            resolve = " ";
        } else {
            if (resolve.startsWith("'") && resolve.endsWith("'")) {
                resolve = resolve.substring(1, resolve.length() - 1);
            }
        }
        return resolve;
    }
}
