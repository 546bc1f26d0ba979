/*
 * Sets three user attributes and checks both stages of a campaign filter, with the stub server
 * stopped at the end. ExpressionEvaluator replaces the APP() macros with literal values, and
 * ExpressionEvaluator2 reduces the expression to "true" or "false".
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MathExpressionTest {

    // a campaign filter as PromotionEvaluator runs it: macros give quoted values, MathExpression decides
    @Test
    public void filterWithUserAttributesIsDecided() throws Exception {
        StubServer server = TestSdk.start();
        try {
            ABBI.setUserAttribute("plan", "gold");
            ABBI.setUserAttribute("visits", 3);
            ABBI.setUserAttribute("score", 4.5);
            // Strings come back quoted and integers bare. The double 4.5 also comes back quoted,
            // and the next assert still finds '4.5' > 4 true.
            assertEquals("'gold' == 'gold' && 3 >= 3 && '4.5' > 4", ExpressionEvaluator.evaluate("APP(plan) == 'gold' && APP(visits) >= 3 && APP(score) > 4"));
            assertEquals("true", filter("APP(plan) == 'gold' && APP(visits) >= 3 && APP(score) > 4"));
            // Both sides are false: the plan is gold and there are 3 visits.
            assertEquals("false", filter("APP(plan) == 'silver' || APP(visits) < 3"));
            // NOT inverts 4.5 < 4, so both sides are true.
            assertEquals("true", filter("APP(plan) != 'silver' && NOT(APP(score) < 4)"));
        } finally {
            server.stop();
        }
    }

    private static String filter(String expression) {
        return ExpressionEvaluator2.evaluate(ExpressionEvaluator.evaluate(expression));
    }
}
