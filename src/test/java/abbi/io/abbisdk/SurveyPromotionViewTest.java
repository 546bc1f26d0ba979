/*
 * Shows the websurvey payload, which loads its survey page in a WebView, and then drives the
 * view's WebViewClient by hand. A finished page that does not match the dismiss pattern reports
 * nothing, while the thanks page reports the ok CTA for step 51.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SurveyPromotionViewTest {

    // web survey: the survey page is loaded; reaching a page that matches the dismiss pattern completes the campaign
    @Test
    public void pageMatchingDismissPatternCompletesSurvey() throws Exception {
        Ui ui = Ui.show(Ui.activity(), "websurvey");
        assertTrue(ui.view instanceof SurveyPromotionView);
        WebView web = Ui.find(ui.view, WebView.class).get(0);
        assertEquals("https://survey.example/s/1", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page-finished callback is fired directly on the shadow's client, and an intermediate
        // page has to leave the CTA list empty.
        client.onPageFinished(web, "https://survey.example/s/1/page2");
        assertTrue(ui.ctas.isEmpty());
        client.onPageFinished(web, "https://survey.example/s/1/thanks");
        assertEquals("[abbi://ok#51]", ui.ctas.toString());
    }
}
