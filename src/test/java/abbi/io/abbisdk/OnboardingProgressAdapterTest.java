/*
 * Checks that a goal sent before the onboarding view is shown marks its item done: the test sends
 * one goal through ABBI.sendGoal, shows the "onboarding" view, waits until the open item is on
 * screen, then checks the percentage label, the progress bar and the strikethrough spans.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnboardingProgressAdapterTest {

    // onboarding list: items whose completion goal was reached are struck through and counted in the progress bar
    @Test
    public void reachedGoalsMarkItemsDoneAndFillProgress() throws Exception {
        android.app.Activity activity = Ui.activity();
        ABBI.sendGoal("profile_done", new HashMap<>(), "api");
        Ui ui = Ui.show(activity, "onboarding");
        TestSdk.idleUntil(() -> Ui.text(ui.view, "Scan a code") != null);

        assertNotNull(Ui.text(ui.view, "Completed 50%"));
        ProgressBar bar = Ui.find(ui.view, ProgressBar.class).get(0);
        // Two items with one goal reached give max 2 and progress 1, which matches the "Completed
        // 50%" label.
        assertEquals(2, bar.getMax());
        assertEquals(1, bar.getProgress());
        TextView done = Ui.find(ui.view, ButtonView.class).get(0), open = Ui.text(ui.view, "Scan a code");
        assertEquals("Fill your profile", done.getText().toString());
        assertEquals(1, ((Spanned) done.getText()).getSpans(0, 5, StrikethroughSpan.class).length);
        // The open item may hold plain text rather than a Spanned, so it passes either way as long
        // as no strikethrough covers its first four characters.
        assertFalse(open.getText() instanceof Spanned && ((Spanned) open.getText()).getSpans(0, 4, StrikethroughSpan.class).length > 0);
    }
}
