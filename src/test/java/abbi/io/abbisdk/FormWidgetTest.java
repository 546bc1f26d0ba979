/*
 * Shows the "form" fixture and checks that Send is enabled only while both mandatory inputs, the
 * text field and the SMS checkbox, hold an answer. It then picks the ratings, submits, and reads
 * each answer back from the public user attributes.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.widget.CheckBox;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormWidgetTest {

    // form inputs: submit enabled only while every mandatory input holds an answer; each input's value is its answer
    @Test
    public void mandatoryInputsGateSubmitAndValuesAreAnswers() throws Exception {
        Ui ui = Ui.show(Ui.activity(), "form");
        ButtonView send = (ButtonView) Ui.text(ui.view, "Send");
        TextFormWidget name = Ui.find(ui.view, TextFormWidget.class).get(0);
        // Send starts disabled while both mandatory inputs are empty.
        assertFalse(send.isEnabled());
        ((CheckBox) Ui.text(ui.view, "SMS")).setChecked(true);
        // Checking SMS alone is not enough, because the name is still empty.
        assertFalse(send.isEnabled());
        name.setText("Ann");
        assertTrue(send.isEnabled());
        // An empty string counts as no answer, so clearing the text disables Send again.
        name.setText("");
        assertFalse(send.isEnabled());
        name.setText("Ann");
        ((CheckBox) Ui.text(ui.view, "SMS")).setChecked(false);
        assertFalse(send.isEnabled());
        ((CheckBox) Ui.text(ui.view, "SMS")).setChecked(true);
        assertTrue(send.isEnabled());

        // Picks the child labelled "7" in the number rating, which is stored as 7.
        Ui.text(Ui.find(ui.view, NumberRatingView.class).get(0), "7").performClick();
        ImageRatingView smileys = Ui.find(ui.view, ImageRatingView.class).get(0);
        assertEquals(2, smileys.getChildCount());
        // Clicks the second of the two smileys, which is stored as 2 on the last assert.
        smileys.getChildAt(1).performClick();

        send.performClick();
        // The submit is the only CTA recorded, so changing inputs fires none.
        assertEquals("[abbi://submit#99]", ui.ctas.toString());
        Map<String, Object> attrs = UserData.getInstance().getUserAttributes().getPublicAttributes();
        // The checkbox answer is stored as a comma-joined list of booleans. Keys follow
        // survey_909_<id>_<kind>.
        assertEquals("false,true", attrs.get("survey_909_41_checkbox"));
        assertEquals("Ann", String.valueOf(attrs.get("survey_909_42_text")));
        assertEquals(7, attrs.get("survey_909_43_rate"));
        assertEquals(2, attrs.get("survey_909_44_rate"));
    }
}
