/*
 * Shows the carousel fixture through Ui.show with CampaignManager as the click handler, taps Next
 * and Back, and checks that the pager moves from page 0 to 1 and back. Both CTAs must be logged
 * with ids 21 and 22, and the campaign view must stay attached.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PromotionPagerTest {

    // carousel: nextSlide / previousSlide buttons go through CampaignManager's click handling back to the pager
    @Test
    public void navigateButtonsTurnSlides() throws Exception {
        Ui ui = Ui.show(Ui.activity(), "carousel", CampaignManager.getInstance());
        PromotionPager pager = Ui.find(ui.view, PromotionPager.class).get(0);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(Ui.text(pager, "Slide one"));

        Ui.text(pager, "Next").performClick();
        // The page change is applied on the main looper, so the current item is only updated after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        Ui.text(pager, "Back").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("[abbi://nextSlide#21, abbi://previousSlide#22]", ui.ctas.toString());
        assertNotNull(ui.view.getParent());
    }
}
