/*
 * Sends three "purchase" goals through the public API and waits for all three to reach the stub
 * server. It then checks the stored count, the GOAL_COUNT macro and the GOAL_REACHED macro. The
 * count must also survive a GoalsManager reset.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoalsManagerTest {

    /**
     * Builds the attribute map for one goal with a single integer "amount".
     */
    private static HashMap<String, Object> amount(int value) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("amount", value);
        return attributes;
    }

    /**
     * Runs both filter stages: ExpressionEvaluator replaces the macros, and ExpressionEvaluator2
     * turns the result into "true" or "false".
     */
    private static String eval(String expression) {
        return ExpressionEvaluator2.evaluate(ExpressionEvaluator.evaluate(expression));
    }

    @Test
    public void goalsAreSentStoredAndCountedByTheGoalMacros() throws Exception {
        StubServer server = TestSdk.start();
        ABBI.sendGoal("purchase", amount(5), "api");
        ABBI.sendGoal("purchase", null, "api"); // no attributes
        ABBI.sendGoal("purchase", amount(20), "api");
        // Waits for the first events post, then idles until all three goal events have arrived.
        server.await("events", 1, 5000);
        TestSdk.idleUntil(() -> CampaignManagerTest.events(server, "goal").size() == 3);
        assertEquals("purchase", CampaignManagerTest.events(server, "goal").get(0).param("goal_id"));

        // The goal without attributes still counts, giving 3.
        assertEquals(3, GoalsManager.getInstance().getGoalCount("purchase"));
        assertEquals("true", eval("GOAL_COUNT(purchase) == 3"));
        // The goal name is accepted both quoted and bare.
        assertEquals("true", eval("GOAL_COUNT('purchase') > 2"));
        // GOAL_REACHED takes Base64 JSON: the current session, a count of at least 1 among goals
        // whose amount exceeds 10. Only the goal with amount 20 qualifies, and one goal meets ">=
        // 1".
        String reached = "{\"name\":\"purchase\",\"session\":\"current\",\"operator\":\">=\",\"value\":1,"
                + "\"attributes\":[{\"key\":\"amount\",\"operator\":\">\",\"value\":\"10\"}]}";
        assertEquals("true", eval("GOAL_REACHED(" + Base64.encodeToString(reached.getBytes(), Base64.NO_WRAP) + ")"));
        // None of the goals in this run belong to a previous session, so "> 0" is false.
        String previous = "{\"name\":\"purchase\",\"session\":\"previous\",\"operator\":\">\",\"value\":0}";
        assertEquals("false", eval("GOAL_REACHED(" + Base64.encodeToString(previous.getBytes(), Base64.NO_WRAP) + ")"));
        // stored for the next start
        GoalsManager.reset();
        // Reloaded after the reset, the count is still 3.
        assertEquals(3, GoalsManager.getInstance().getGoalCount("purchase"));
    }
}
