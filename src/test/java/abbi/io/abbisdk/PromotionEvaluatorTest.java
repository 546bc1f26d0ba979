/*
 * Tests campaign filter expressions. eval installs a context holding one campaign, id 1, with the
 * given expression and returns evalPromotionFilter2(1). The test first sets user attributes and a
 * user id, then checks comparisons, boolean operators, NOT, missing attributes, schedule windows
 * and a malformed expression.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PromotionEvaluatorTest {

    /**
     * Builds {"promotions":{"1":{"filter":{"expression":…}}}}; each call replaces the whole
     * promotion context.
     */
    private static boolean eval(String expression) throws Exception {
        JSONObject ctx = new JSONObject().put("promotions",
                new JSONObject().put("1", new JSONObject().put("filter", new JSONObject().put("expression", expression))));
        PromotionEvaluator.getInstance().setPromotionContext(new AppConfig(ctx));
        return PromotionEvaluator.getInstance().evalPromotionFilter2(1);
    }

    @Test
    public void filterExpressionsOnAttributesSessionsAndSchedule() throws Exception {
        TestSdk.start();
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setUserAttribute("age", 30);
        long now = System.currentTimeMillis();
        // An empty expression lets the campaign through.
        assertTrue(eval(""));
        assertTrue(eval("APP(plan) == 'gold'"));
        assertFalse(eval("APP(plan) == 'silver'"));
        // SESSION_CNT of the server's context (promotions.json) is 1
        assertTrue(eval("APP(age) > 18 && ABBI(sessions_cnt) >= 1"));
        assertFalse(eval("APP(age) > 18 && ABBI(sessions_cnt) > 1"));
        assertTrue(eval("APP(age) < 18 || NOT(ABBI(sessions_cnt) == 2)"));
        // An attribute that was never set makes the comparison false instead of raising an error.
        assertFalse(eval("APP(missing) == 'x'"));
        ABBI.setUserId("pay$1"); // a '$' in a value is no group reference
        assertTrue(eval("ABBI(app_user_id) == 'pay$1'"));
        // The window from a minute ago to a minute ahead contains now, while the window starting a
        // minute ahead does not.
        assertTrue(eval("SCHEDULE(" + (now - 60000) + "," + (now + 60000) + ")"));
        assertFalse(eval("SCHEDULE(" + (now + 60000) + "," + (now + 120000) + ")"));
        // A trailing && with no right-hand side evaluates to false.
        assertFalse(eval("APP(plan) == 'gold' &&"));
        assertEquals("true", ExpressionEvaluator2.evaluate("2 > 1"));
        // a campaign without a filter in the context is not shown
        PromotionEvaluator.getInstance().setPromotionContext(new AppConfig(new JSONObject().put("promotions", new JSONObject().put("1", new JSONObject()))));
        assertFalse(PromotionEvaluator.getInstance().evalPromotionFilter2(1));
    }
}
