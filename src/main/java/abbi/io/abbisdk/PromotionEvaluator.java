/*
 * Decides whether promotions should run by evaluating condition expressions through one shared
 * instance. A promotion's filter expression is looked up in an AppConfig that is either injected
 * with setPromotionContext or built lazily from a JSON string kept in Storage. That expression
 * then goes through ExpressionEvaluator and ExpressionEvaluator2 to get a boolean. Step
 * expressions go through ExpressionEvaluator alone, and while StateManager reports a bubble,
 * replaceKnownConditions first turns each recognised condition call into the literal true.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionEvaluator {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static volatile PromotionEvaluator instance = null;

    /**
     * Maps promotion ids to their data; null until injected or first read from storage, and a read
     * that throws leaves it null so the next lookup tries storage again.
     */
    private AppConfig promotionContext;

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private PromotionEvaluator() {
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot create two instances.
     */
    synchronized public static PromotionEvaluator getInstance() {
        if (instance == null) {
            instance = new PromotionEvaluator();
        }

        return instance;
    }

    // Replaces every known condition call in the expression with "true".
    static String replaceKnownConditions(String evalExpression) {

        // Example: "APP(plan) == 'gold' && VISITED_VIEW(home)" becomes "true && true"; text
        // between condition calls is left as it was.
        String bool = "true";
        // Working copy rewritten by each block; after an exception the partly rewritten copy is
        // still returned, and a null argument comes back as null.
        String expression = evalExpression;

        try {

            // APP_PUBLIC(name) == / != 'value'
            if (evalExpression.contains("APP_PUBLIC")) {
                // The first three blocks count matches in the unmodified input but replace in the
                // working copy; each replaceFirst removes the leftmost remaining match. The quoted
                // value is matched lazily, so it ends at the first closing quote.
                Matcher matches = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'").matcher(evalExpression);
                while (matches.find()) {
                    expression = expression.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", bool);
                }
            }

            // APP(name) == / != 'value'
            if (evalExpression.contains("APP")) {
                // "APP\\(" needs the bracket straight after APP, so it never matches an APP_PUBLIC
                // call.
                Matcher matches = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'").matcher(evalExpression);
                while (matches.find()) {
                    expression = expression.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", bool);
                }
            }

            // !VISITED_VIEW(
            if (evalExpression.contains("!VISITED_VIEW")) {
                // Runs before the plain VISITED_VIEW block so the leading "!" is replaced with the
                // call; in the other order "!VISITED_VIEW(x)" would become "!true".
                Matcher matches = Pattern.compile("!VISITED_VIEW\\((.*?)\\)").matcher(evalExpression);
                while (matches.find()) {
                    expression = expression.replaceFirst("!VISITED_VIEW\\((.*?)\\)", bool);
                }
            }

            // VISITED_VIEW(
            if (evalExpression.contains("VISITED_VIEW")) {
                // The lazy (.*?) stops at the first ")", so an argument containing a closing
                // bracket is cut short.
                Matcher matches = Pattern.compile("VISITED_VIEW\\((.*?)\\)").matcher(evalExpression);
                while (matches.find()) {
                    expression = expression.replaceFirst("VISITED_VIEW\\((.*?)\\)", bool);
                }
            }

            // ELEMENT_WAS_INTERACTED(
            if (expression.contains("ELEMENT_WAS_INTERACTED")) {
                // From here each block tests and counts against the current working copy; trim
                // only drops outer whitespace, so the count equals what replaceFirst will find.
                Matcher matches = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", bool);
                }
            }

            // ELEMENT_WAS_NOT_INTERACTED(
            if (expression.contains("ELEMENT_WAS_NOT_INTERACTED")) {
                // The positive pattern above cannot match this variant, because "ELEMENT_WAS_"
                // must be followed directly by "INTERACTED(", so each NOT_ form needs its own
                // block.
                Matcher matches = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", bool);
                }
            }

            // ELEMENT_WAS_SHOWN(
            if (expression.contains("ELEMENT_WAS_SHOWN")) {
                Matcher matches = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", bool);
                }
            }

            // ELEMENT_WAS_NOT_SHOWN(
            if (expression.contains("ELEMENT_WAS_NOT_SHOWN")) {
                Matcher matches = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_SHOWN_IN_SESSION(
            if (expression.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
                // Requiring "_IN_SESSION(" right after the verb keeps these patterns off the
                // IN_PREVIOUS_SESSION calls handled further down.
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION(
            if (expression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)", bool);
                }
            }
            // CAMPAIGN_WAS_INTERACTED_IN_SESSION(
            if (expression.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION(
            if (expression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION(
            if (expression.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION(
            if (expression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION(
            if (expression.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", bool);
                }
            }

            // CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION(
            if (expression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")) {
                Matcher matches = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", bool);
                }
            }

            // GOAL_COUNT(
            if (expression.contains("GOAL_COUNT")) {
                // Matches a count compared with >, < or ==, the right side running up to the last
                // digit after the operator; "GOAL_COUNT(signup) > 3" becomes "true".
                Matcher matches = Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])").matcher(expression.trim());
                while (matches.find()) {
                    expression = expression.replaceFirst("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])", bool);
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the rewriting done before the failure is kept.
            AbbiLog.error(e.getMessage());
        }
        return expression;
    }

    /**
     * Builds the cached AppConfig from the stored context string on first use, then returns
     * getPromotionData's result, or an empty JSONObject when reading, parsing or lookup throws.
     */
    private JSONObject getPromotionContext(long promoId) {
        JSONObject promo = null;

        try {
            if (promotionContext == null) {
                // A stored value that does not parse as JSON throws here, so the cache stays
                // unset.
                JSONObject obj = JSONObjectInstrumentation.init((String) Storage.getInstance().getUserString(Storage.sdkPrefsName, "abbi.io.local_notifications.ctx"));
                promotionContext = new AppConfig(obj);
            }
            promo = promotionContext.getPromotionData(promoId);
        } catch (Exception e) {
            AbbiLog.error("getPromotionContextJsonObject() error: %s", e.getMessage());
            // An empty object rather than null: evalPromotionFilter2 then finds no "filter" and
            // its catch returns false.
            promo = new JSONObject();
        }

        return promo;
    }

    /**
     * Treats the argument as expression text and returns ExpressionEvaluator's result, or null
     * when the argument is null or empty or evaluation throws.
     */
    public synchronized String parseStepExpression(String promoId) {
        String evalContent = null;

        try {
            AbbiLog.verbose("Eval promotion expression");

            if (!TextUtils.isEmpty(promoId)) {

                // While a bubble is shown, every recognised condition call is forced to true
                // first, so only the rest of the expression decides the result.
                if (StateManager.getInstance().isShowingBubble()) {
                    evalContent = ExpressionEvaluator.evaluate(replaceKnownConditions(promoId));
                } else {
                    evalContent = ExpressionEvaluator.evaluate(promoId);
                }
            } else {
                AbbiLog.error("failed to eval promotion: promoId is empty");
            }
        } catch (Exception e) {
            AbbiLog.error("parsedStepExpression() error: %s", e.getMessage());
        }

        return evalContent;
    }

    /**
     * Shares the instance lock with the evaluators; a non-null value stops storage reads, while
     * null makes the next lookup reload from storage.
     */
    public synchronized void setPromotionContext(AppConfig promotionContext) {
        this.promotionContext = promotionContext;
    }

    /**
     * Returns true when the filter has no or an empty expression, the evaluated result otherwise,
     * and false when the lookup yields null or anything throws.
     */
    synchronized public boolean evalPromotionFilter2(long promoId) {

        // Starts true so a filter without an expression passes.
        boolean result = true;

        try {
            AbbiLog.verbose(String.format("Eval promotion expression: %s", promoId));
            JSONObject promo = getPromotionContext(promoId);
            if (promo != null) {
                // optJSONObject gives null when there is no "filter" object; the next line then
                // throws and the catch returns false.
                JSONObject filter = promo.optJSONObject("filter");
                // With a null fallback a missing key yields null rather than an empty string; the
                // check below treats both alike.
                String expression = filter.optString("expression", null);
                if ((expression != null) && !TextUtils.isEmpty(expression)) {
                    String expressionEval = ExpressionEvaluator.evaluate(expression);
                    // Two stages: ExpressionEvaluator's output is evaluated again by
                    // ExpressionEvaluator2; for text, Boolean.valueOf gives true only for "true"
                    // in any letter case.
                    result = Boolean.valueOf(ExpressionEvaluator2.evaluate(expressionEval));
                }
            } else {
                AbbiLog.error("failed to eval promotion: promoId is empty");
                result = false;
            }
        } catch (Exception e) {
            AbbiLog.error("evalPromotionFilter() error: %s", e.getMessage());
            // Any failure, including a missing filter, counts as not passing.
            result = false;
        }

        return result;
    }
}
