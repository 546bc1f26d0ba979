/*
 * Shows the survey payload natively and checks that its submit button stays disabled until the
 * mandatory radio question is answered. It then checks that submitting reports the submit CTA for
 * step 99 and that each answer becomes a public user attribute.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.RadioButton;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SurveyPromotionView2Test {

    // native survey: submit stays disabled until the mandatory question is answered; answers become user attributes
    @Test
    public void submitWaitsForMandatoryAnswerThenAnswersBecomeUserAttributes() throws Exception {
        Activity activity = Ui.activity();
        Ui ui = Ui.show(activity, "survey");
        assertTrue(ui.view instanceof SurveyPromotionView2);
        ButtonView submit = (ButtonView) Ui.text(ui.view, "Submit");
        assertNotNull(Ui.text(ui.view, "Did you like it?"));
        assertFalse(submit.isEnabled());

        ((RadioButton) Ui.text(ui.view, "No")).setChecked(true);
        assertTrue(submit.isEnabled());
        // Clicking the fourth star, at index 3, is expected to store a rating of 4.
        Ui.find(ui.view, StarView.class).get(3).performClick();
        Ui.find(ui.view, TextFormWidget.class).get(0).setText("great");

        submit.performClick();
        assertEquals("[abbi://submit#99]", ui.ctas.toString());
        Map<String, Object> attrs = UserData.getInstance().getUserAttributes().getPublicAttributes();
        // Choosing "No" stores 1 for the radio question; the text answer is compared through
        // String.valueOf because its stored type is not asserted.
        assertEquals(1, attrs.get("survey_303_11_radio"));
        assertEquals(4, attrs.get("survey_303_12_rate"));
        assertEquals("great", String.valueOf(attrs.get("survey_303_13_text")));
    }
}
