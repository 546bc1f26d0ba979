/*
 * Rewrites a rule expression by replacing each embedded function call, such as ABBI(...),
 * VIEW(...), ELEMENT_WAS_SHOWN(...), GOAL_COUNT(...) or SCHEDULE(...), with a literal value, and
 * returns the rewritten text. evaluate runs one fixed pass per function name; each pass finds the
 * calls with a lazy regex and hands the matched text to a resolver. The resolvers read state from
 * shared singletons (UserData, EventTracker, ElementHighlighter, CtaManager, GoalsManager,
 * PromotionManager2, Storage) and return "true"/"false", a number, a single-quoted string or an
 * empty string. getInnerExpression and replaceExpression are the common helpers for cutting out a
 * call's argument and building its replacement. The public extract* methods resolve a single value
 * of one kind for callers that need it outside a full evaluation.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no state of its own; every answer comes from the
 * singletons it queries at call time.
 */
public class ExpressionEvaluator {

    /**
     * Returns the milliseconds elapsed since the stored end of the last session, as decimal text,
     * or "0" when nothing usable is stored.
     */
    private static String getTimeSinceLastSessionEnd() {
        String out = "0";
        try {
            Long now = System.currentTimeMillis();
            String l = Storage.getInstance().getUserString(Storage.appPrefsName, "user.last_session_end_ts");
            // If the stored string is null, isEmpty throws and the catch leaves "0"; a non-numeric
            // value does the same through parseLong.
            if (!l.isEmpty()) {
                Long last_session_ts = Long.parseLong(l);
                // Example: now = 1000000 and a stored "400000" give "600000".
                out = Long.toString(now - last_session_ts);
            }
        } catch (Exception e) {
            // do nothing, "0" will remain as the response
        }
        return out;
    }

    /**
     * Each pass loops over matcher finds and calls replaceFirst on result, so the n-th find
     * replaces the n-th call of that name, because the earlier ones are already gone from result.
     * A call's argument ends at its first ')', since the patterns are lazy, so nested parentheses
     * are cut short. Calls without a pass of their own, and anything else in the text, are left as
     * they are.
     */
    public static String evaluate(String expression) {

        String result = expression;
        // quoteReplacement is used because resolved user values may contain '$' or '\', which
        // replaceFirst would otherwise read as group references.
        if (expression.contains("APP_PUBLIC")) {
            Matcher m = Pattern.compile("APP_PUBLIC\\((.*?)\\)").matcher(expression);
            while (m.find())
                result = result.replaceFirst("APP_PUBLIC\\((.*?)\\)", Matcher.quoteReplacement(resolveAppPublic(m.group())));
        }

        // This check also passes for text that holds only APP_PUBLIC calls, but the pattern needs
        // "APP(" directly, so those calls are not matched again.
        if (expression.contains("APP")) {
            Matcher m = Pattern.compile("APP\\((.*?)\\)").matcher(expression);
            while (m.find())
                result = result.replaceFirst("APP\\((.*?)\\)", Matcher.quoteReplacement(resolveAppValue(m.group())));
        }

        if (expression.contains("ABBI")) {
            Matcher m = Pattern.compile("ABBI\\((.*?)\\)").matcher(expression);
            while (m.find())
                result = result.replaceFirst("ABBI\\((.*?)\\)", Matcher.quoteReplacement(resolveAbbiValue(m.group())));
        }

        // Negated forms must run before the plain ones: "VISITED_VIEW\(" also matches inside
        // "!VISITED_VIEW(", which would leave a stray "!". The negated result is wrapped, e.g.
        // "!VISITED_VIEW(home)" becomes "NOT(true)".
        if (expression.contains("!VISITED_VIEW")) {
            Matcher m = Pattern.compile("!VISITED_VIEW\\((.*?)\\)").matcher(expression);
            while (m.find())
                result = result.replaceFirst("!VISITED_VIEW\\((.*?)\\)", "NOT(" + evaluateView("!VISITED_VIEW", m.group(), true) + ")");
        }

        // From here the matcher scans result.trim() rather than the original expression, so it
        // sees the text as already rewritten; trimming only removes outer whitespace and does not
        // change which calls are found or their order.
        if (result.contains("VISITED_VIEW")) {
            Matcher m = Pattern.compile("VISITED_VIEW\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("VISITED_VIEW\\((.*?)\\)", evaluateView("VISITED_VIEW", m.group(), true));
        }

        // This pass has to come after both VISITED_VIEW passes, because "VIEW\(" is the tail of
        // "VISITED_VIEW(" and would otherwise swallow those calls with the wrong function name.
        if (result.contains("!VIEW")) {
            Matcher m = Pattern.compile("!VIEW\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("!VIEW\\((.*?)\\)", "NOT(" + evaluateView("!VIEW", m.group(), false) + ")");
        }

        // Trace: "VIEW(home) AND !VIEW(cart)" becomes "VIEW(home) AND NOT(false)" after the
        // previous pass, then "true AND NOT(false)" here.
        if (result.contains("VIEW")) {
            Matcher m = Pattern.compile("VIEW\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("VIEW\\((.*?)\\)", evaluateView("VIEW", m.group(), false));
        }

        // None of the ELEMENT_ names followed by "(" is a suffix of another, so each of these
        // passes matches only its own calls and their relative order does not change which calls
        // they replace.
        if (result.contains("ELEMENT_CURRENTLY_SHOWN")) {
            Matcher m = Pattern.compile("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)", evaluateElement("ELEMENT_CURRENTLY_SHOWN", m.group()));
        }

        if (result.contains("ELEMENT_CURRENTLY_NOT_SHOWN")) {
            Matcher m = Pattern.compile("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)", evaluateElement("ELEMENT_CURRENTLY_NOT_SHOWN", m.group()));
        }

        if (result.contains("ELEMENT_IS_EXISTS")) {
            Matcher m = Pattern.compile("ELEMENT_IS_EXISTS\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_IS_EXISTS\\((.*?)\\)", evaluateElement("ELEMENT_IS_EXISTS", m.group()));
        }

        if (result.contains("ELEMENT_IS_NOT_EXISTS")) {
            Matcher m = Pattern.compile("ELEMENT_IS_NOT_EXISTS\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_IS_NOT_EXISTS\\((.*?)\\)", evaluateElement("ELEMENT_IS_NOT_EXISTS", m.group()));
        }

        if (result.contains("ELEMENT_WAS_INTERACTED")) {
            Matcher m = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", evaluateElement("ELEMENT_WAS_INTERACTED", m.group()));
        }

        if (result.contains("ELEMENT_WAS_NOT_INTERACTED")) {
            Matcher m = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", evaluateElement("ELEMENT_WAS_NOT_INTERACTED", m.group()));
        }

        // Evaluating this call clears the element's completed flag, so it can be true at most once
        // per completion (see evaluateElement).
        if (result.contains("ELEMENT_IS_INTERACTED")) {
            Matcher m = Pattern.compile("ELEMENT_IS_INTERACTED\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_IS_INTERACTED\\((.*?)\\)", evaluateElement("ELEMENT_IS_INTERACTED", m.group()));
        }

        if (result.contains("ELEMENT_WAS_SHOWN")) {
            Matcher m = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", evaluateElement("ELEMENT_WAS_SHOWN", m.group()));
        }

        if (result.contains("ELEMENT_WAS_NOT_SHOWN")) {
            Matcher m = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", evaluateElement("ELEMENT_WAS_NOT_SHOWN", m.group()));
        }

        // CAMPAIGN_WAS_SHOWN_IN_SESSION
        if (result.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_SHOWN_IN_SESSION", m.group()));
        }

        // CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION
        if (result.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", m.group()));
        }

        // CAMPAIGN_WAS_INTERACTED_IN_SESSION
        if (result.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")) {
            // Interaction checks take their argument in a bracketed id-list form and ask
            // CtaManager per id; see evaluateCampaignInteraction.
            Matcher m = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_INTERACTED_IN_SESSION", m.group(), CtaManager.getInstance()));
        }

        // CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION
        if (result.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", m.group(), CtaManager.getInstance()));
        }

        // CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION
        if (result.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", m.group()));
        }

        // CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION
        if (result.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", m.group()));
        }

        // CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION
        if (result.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", m.group(), CtaManager.getInstance()));
        }

        // CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION
        if (result.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")) {
            Matcher m = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", m.group(), CtaManager.getInstance()));
        }

        // GOAL_COUNT
        if (result.contains("GOAL_COUNT")) {
            // GOAL_COUNT becomes a bare number. GOAL_REACHED becomes "count operator value", e.g.
            // "3 > 2", and the comparison is left in the text rather than decided here; a failure
            // yields "-1".
            Matcher m = Pattern.compile("GOAL_COUNT\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("GOAL_COUNT\\((.*?)\\)", evaluateGoal("GOAL_COUNT", m.group(), GoalsManager.getInstance()));
        }

        // GOAL_REACHED
        if (result.contains("GOAL_REACHED")) {
            Matcher m = Pattern.compile("GOAL_REACHED\\((.*?)\\)").matcher(result.trim());
            while (m.find())
                result = result.replaceFirst("GOAL_REACHED\\((.*?)\\)", evaluateGoal("GOAL_REACHED", m.group(), GoalsManager.getInstance()));
        }

        // SCHEDULE and TIME_METRIC scan the original expression again; their resolvers return ""
        // on error, so a malformed call simply disappears from the result.
        if (expression.contains("SCHEDULE")) {
            Matcher m = Pattern.compile("SCHEDULE\\((.*?)\\)").matcher(expression);
            while (m.find())
                result = result.replaceFirst("SCHEDULE\\((.*?)\\)", evaluateSchedule(m.group()));
        }

        if (expression.contains("TIME_METRIC")) {
            Matcher m = Pattern.compile("TIME_METRIC\\((.*?)\\)").matcher(expression);
            while (m.find())
                result = result.replaceFirst("TIME_METRIC\\((.*?)\\)", evaluateTimeMetric(m.group()));
        }

        // The returned text holds only literals and operators for the resolved calls, such as
        // "true AND NOT(false)"; it is not reduced to a single value here.
        return result;
    }

    // A helper to extract the inner expression, e.g., from "GOAL_COUNT('my_goal')" get "'my_goal'"
    protected static String getInnerExpression(String functionName, String expression) {
        // Takes everything after "<functionName>(" up to the last ')'. The expression must start
        // with the function name; if it contains no ')' at all, substring throws.
        return expression.substring(functionName.length() + 1, expression.lastIndexOf(')'));
    }

    /**
     * Resolves campaign-interaction calls whose argument has a bracketed id list, e.g.
     * "promo_[12,34]": each id is substituted for the bracket part to form "promo_12" and
     * "promo_34", and each name is checked against the current or previous session in CtaManager.
     * Any exception is logged, and the call becomes "false".
     */
    protected static String evaluateCampaignInteraction(String functionName, String fullExpression, CtaManager manager) {
        try {
            String innerExpression = getInnerExpression(functionName, fullExpression);
            // If the argument has no '[' or ']', substring gets an end index of -1 and throws, so
            // the catch turns the call into "false".
            String campaignIdString = stripBrackets(innerExpression);
            // String.split drops trailing empty strings, so "12,34," yields two ids, while
            // "12,,34" keeps an empty middle entry.
            String[] ids = campaignIdString.split(",");
            // Rebuilds the exact bracketed text so that replace swaps the whole list for one id;
            // spaces inside the list must match the original, since the list is not normalised.
            String inputList = "[" + campaignIdString + "]";

            // Any function name not listed here falls through to the final "false".
            switch (functionName) {
                case "CAMPAIGN_WAS_INTERACTED_IN_SESSION":
                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id)) {
                            // Construct the specific campaign name from the ID and context
                            String campaignName = innerExpression.replace(inputList, id.trim());
                            // Call the instance method directly
                            if (manager.isCurrentSessionTriggered(campaignName)) {
                                return replaceExpression(String.valueOf(true), fullExpression);
                            }
                        }
                    }
                    // No id was triggered in this session, so control reaches the "false" at the
                    // end.
                    break;
                case "CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION":
                    // Negation is "none triggered": the result is true only if every id is
                    // non-empty and none was triggered; one empty entry makes it false.
                    boolean result = true;
                    for (String id : ids) {
                        // An empty id or an interacted campaign makes the result false
                        if (TextUtils.isEmpty(id) || manager.isCurrentSessionTriggered(innerExpression.replace(inputList, id.trim()))) {
                            result = false;
                            break;
                        }
                    }
                    return replaceExpression(String.valueOf(result), fullExpression);

                case "CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION":
                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id)) {
                            // Construct the specific campaign name
                            String campaignName = innerExpression.replace(inputList, id.trim());
                            // Call the instance method directly
                            if (manager.isPreviousSessionTriggered(campaignName)) {
                                return replaceExpression(String.valueOf(true), fullExpression);
                            }
                        }
                    }
                    break;
                case "CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION":
                    // Reuses the boolean declared in the earlier case, because all cases of a
                    // switch share one scope.
                    result = true;
                    for (String id : ids) {
                        // An empty id or an interacted campaign makes the result false
                        if (TextUtils.isEmpty(id) || manager.isPreviousSessionTriggered(innerExpression.replace(inputList, id.trim()))) {
                            result = false;
                            break;
                        }
                    }
                    return replaceExpression(String.valueOf(result), fullExpression);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return replaceExpression(String.valueOf(false), fullExpression);
    }

    /**
     * GOAL_COUNT gives the count for the quoted goal name. GOAL_REACHED decodes a Base64 JSON
     * definition and returns the counted attribute matches followed by the JSON's operator and
     * value. Every failure, and any other function name, gives "-1".
     */
    protected static String evaluateGoal(String functionName, String fullExpression, GoalsManager manager) {
        try {
            String innerExpression = getInnerExpression(functionName, fullExpression);

            switch (functionName) {
                case "GOAL_COUNT":
                    // Single quotes are removed, so "GOAL_COUNT('signup')" asks for the goal
                    // "signup"; a result of 4 gives "4".
                    String goalCountResult = String.valueOf(manager.getGoalCount(innerExpression.replace("'", "")));
                    return replaceExpression(goalCountResult, fullExpression);
                case "GOAL_REACHED":
                    try {
                        // Decode the goal definition from the inner expression
                        JSONObject dataObject = ActivityHelper.decodeBase64Json(getInnerExpression("GOAL_REACHED", fullExpression));
                        String goalName = dataObject.optString("name");
                        String goalSession = dataObject.optString("session");
                        JSONArray goalAttributes = dataObject.optJSONArray("attributes");
                        // A leading space keeps the count and the operator apart: operator ">" and
                        // value "2" with a count of 3 give "3 > 2". Missing keys give empty
                        // strings, since optString is used.
                        String comparison = " " + dataObject.optString("operator") + " " + dataObject.optString("value");
                        if (goalAttributes != null) {
                            // Only the first attribute filter is used; an empty array makes get(0)
                            // throw, and the call falls back to "-1".
                            JSONObject goalObject = (JSONObject) goalAttributes.get(0);
                            int goalCount = manager.countValidGoalAttributes(goalName, goalSession, goalObject.optString("key"), goalObject.optString("operator"), goalObject.optString("value"));
                            return replaceExpression(String.valueOf(goalCount) + comparison, fullExpression);
                        }
                        else {
                            // With no attribute array, the count is asked for with null key,
                            // operator and value.
                            int goalCount = manager.countValidGoalAttributes(goalName, goalSession, null, null, null);
                            return replaceExpression(String.valueOf(goalCount) + comparison, fullExpression);
                        }
                    } catch (Exception e) {
                        AbbiLog.error("Failed to handle with GOAL_REACHED " + e.getMessage());
                    }
                    break;
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        // Fall back to -1
        return replaceExpression(String.valueOf(-1), fullExpression);
    }

    /**
     * Turns a VIEW or VISITED_VIEW call into "true" or "false": visited calls ask whether the view
     * was revisited, others whether it is the current view. Negation is not applied here; evaluate
     * wraps the result in NOT(...).
     */
    private static String evaluateView(String functionName, String fullExpression, boolean visited) {
        String innerExpression = getInnerExpression(functionName, fullExpression);
        EventTracker tracker = EventTracker.getInstance();
        boolean result;
        if(visited) {
            result = tracker.isViewRevisited(innerExpression);
        }
        else
        {
            result = tracker.isInCurrentView(innerExpression);
        }
        AbbiLog.debug("Eval : parseView : wasInView " + visited + ",innerExp " + innerExpression + " , val =" + result);
        return replaceExpression(String.valueOf(result), fullExpression);
    }

    /**
     * Returns the text between the first '[' and the last ']', e.g. "a_[1,2]_b" gives "1,2"; if
     * either bracket is missing, substring throws.
     */
    public static String stripBrackets(final String input) {
        return input.substring(input.indexOf("[") + 1, input.lastIndexOf("]"));
    }

    /**
     * Builds the replacement as the value plus whatever follows the last ')'. For the regex
     * matches passed in here the text ends in ')', so only the value is returned; for
     * "GOAL_COUNT('g') > 2" with value "5" it would give "5 > 2".
     */
    private static String replaceExpression(String value, String expression) {
        String out = "";
        out += value;
        out += expression.substring(expression.lastIndexOf(')') + 1);
        return out;
    }

    /**
     * Returns the resolved value of the last ABBI(...) call in the text, or null when there is
     * none.
     */
    public static String extractAbbiValue(String expression) {
        String value = null;
        if (expression.contains("ABBI")) {
            Matcher m = Pattern.compile("ABBI\\((.*?)\\)").matcher(expression);
            while (m.find()) {
                value = resolveAbbiValue(m.group());
            }
        }
        return value;
    }

    /**
     * Maps an element call to "true"/"false" from the flags of the element registered under the
     * argument. When no element is found, every function, including the NOT forms, yields "false".
     */
    private static String evaluateElement(String functionName, String fullExpression) {
        String innerExpression = getInnerExpression(functionName, fullExpression);
        ElementWrapper element = ElementHighlighter.getInstance().getElement(innerExpression);
        boolean result = false;
        if (element == null) {
            AbbiLog.info("parseElement() no WMElementStateData found.");
        }
        else {
            // The EXISTS pair reads isPending, the WAS_INTERACTED pair isSkipped,
            // ELEMENT_IS_INTERACTED isCompleted, and the WAS_SHOWN pair isClicked; the NOT_
            // variants are exact complements, given an element.
            switch (functionName) {
                case "ELEMENT_CURRENTLY_SHOWN":
                    if (element.isShown()) {
                        result = true;
                    }
                    break;
                case "ELEMENT_CURRENTLY_NOT_SHOWN":
                    if (!element.isShown()) {
                        result = true;
                    }
                    break;
                case "ELEMENT_IS_EXISTS":
                    if (element.isPending()) {
                        result = true;
                    }
                    break;
                case "ELEMENT_IS_NOT_EXISTS":
                    if (!element.isPending()) {
                        result = true;
                    }
                    break;
                case "ELEMENT_WAS_INTERACTED":
                    if (element.isSkipped()) {
                        AbbiLog.debug("Element Interaction show promotion :  %s", element.getDescription());
                        result = true;
                    }
                    break;
                case "ELEMENT_WAS_NOT_INTERACTED":
                    if (!element.isSkipped()) {
                        result = true;
                    }
                    break;
                case "ELEMENT_IS_INTERACTED":
                    if (element.isCompleted()) {
                        // Clearing the flag makes this check one-shot: evaluating the same call
                        // again returns false until something sets the element completed again.
                        element.setCompleted(false);
                        AbbiLog.debug("Element Is Interaction show promotion :  %s", element.getDescription());
                        result = true;
                    }
                    break;
                case "ELEMENT_WAS_NOT_SHOWN":
                    if (!element.isClicked()) {
                        result = true;
                        AbbiLog.debug("Element ELEMENT_WAS_NOT_SHOWN show promotion :  %s", element.getDescription());
                    }
                    break;
                case "ELEMENT_WAS_SHOWN":
                    if (element.isClicked()) {
                        result = true;
                        AbbiLog.debug("Element ELEMENT_WAS_SHOWN show promotion :  %s", element.getDescription());
                    }
                    break;
            }
        }
        return replaceExpression(String.valueOf(result), fullExpression);
    }

    /**
     * Returns the resolved value of the last APP_PUBLIC(...) call, or null when there is none.
     */
    public static String extractAppPublicValue(String expression) {
        String value = null;
        if (expression.contains("APP_PUBLIC")) {
            // Unlike the lazy pattern in evaluate, "[^\s]+" runs to the last ')' before
            // whitespace, so "APP_PUBLIC(getSharedPreferences("prefs","score"))" keeps its inner
            // ')', which resolveStoredValue needs.
            Matcher m = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)").matcher(expression);
            while (m.find()) {
                value = resolveAppPublic(m.group());
            }
        }
        return value;
    }

    /**
     * Answers the shown-in-session and shown-in-previous-session checks from EventTracker, with
     * NOT variants as complements; a failed condition or an unknown name gives "false".
     */
    private static String evaluateCampaignShown(String functionName, String fullExpression) {
        // The campaignName here is the actual campaign ID/name being checked.
        long campaignName = Long.parseLong(getInnerExpression(functionName, fullExpression));
        EventTracker tracker = EventTracker.getInstance();
        boolean campaignSeen = false;

        switch (functionName) {
            case "CAMPAIGN_WAS_SHOWN_IN_SESSION":
                campaignSeen = tracker.hasSeenPromo(campaignName);
                if(campaignSeen) {
                    return replaceExpression(String.valueOf(true), fullExpression);
                }
                break;

            case "CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION":
                campaignSeen = tracker.hasSeenPromo(campaignName);
                if(!campaignSeen) {
                    return replaceExpression(String.valueOf(true), fullExpression);
                }
                break;

            case "CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION":
                campaignSeen = tracker.wasPromoSeenBefore(campaignName);
                if(campaignSeen) {
                    return replaceExpression(String.valueOf(true), fullExpression);
                }
                break;
            case "CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION":
                campaignSeen = tracker.wasPromoSeenBefore(campaignName);
                if(!campaignSeen) {
                    return replaceExpression(String.valueOf(true), fullExpression);
                }
                break;
        }
        return replaceExpression(String.valueOf(false), fullExpression);
    }

    /**
     * Returns the resolved value of the last APP(...) call, or null. The contains check also
     * passes for APP_PUBLIC, but the pattern needs "APP(" directly.
     */
    public static String extractAppValue(String expression) {
        String value = null;

        if (expression.contains("APP")) {
            Matcher m = Pattern.compile("APP\\(([^\\s]+)\\)").matcher(expression);
            while (m.find()) {
                value = resolveAppValue(m.group());
            }
        }
        return value;
    }

    /**
     * Resolves APP_PUBLIC through the stored-value lookup, which also understands the
     * getSharedPreferences form.
     */
    private static String resolveAppPublic(String expression) {
        return resolveStoredValue(getInnerExpression("APP_PUBLIC", expression));
    }

    /**
     * Looks the argument up in the user attribute map. A missing or empty value, or any exception,
     * gives "".
     */
    private static String resolveAppValue(String expression) {
        String value = null;
        try {
            Object attribute = UserData.getInstance().getUserAttributes().getAttributes().get(getInnerExpression("APP", expression));
            if (attribute != null) {
                value = attribute.toString();
            }
            if (!TextUtils.isEmpty(value)) {
                // Numbers and booleans stay unquoted
                if (!(attribute instanceof Integer) && !(attribute instanceof Boolean)) {
                    value = "'" + value + "'";
                }
            }
            else {
                value = "";
            }
        } catch (Exception e) {
            AbbiLog.error(e.toString());
            value = "";
        }

        return value;
    }

    /**
     * Maps a fixed set of ABBI keys to device and user values. Most are lower-cased and
     * single-quoted; an unknown key gives "", and if a getter returns null, toLowerCase throws and
     * the catch also gives "".
     */
    private static String resolveAbbiValue(String expression) {
        String value = null;
        try {
            String wmExp = getInnerExpression("ABBI", expression);
            switch (wmExp) {
                case "app_user_id":
                    value = "'" + UserData.getInstance().getAppUserId().toLowerCase() + "'";
                    break;
                case "did":
                    value = "'" + UserData.getInstance().getDeviceModel().toLowerCase() + "'";
                    break;
                case "appvid":
                    value = "'" + UserData.getInstance().getAppVersion().toLowerCase() + "'";
                    break;
                case "osid":
                    value = "'" + UserData.getInstance().getOsVersion().toLowerCase() + "'";
                    break;
                case "network":
                    value = "'" + UserData.getInstance().getNetworkType().toLowerCase() + "'";
                    break;
                case "accessibility":
                    value = "'" + UserData.getInstance().getAccessibilityState().toLowerCase() + "'";
                    break;
                case "is_camera_enabled":
                    value = "'" + UserData.getInstance().getCameraPermission().toLowerCase() + "'";
                    break;
                case "is_location_enabled":
                    value = "'" + UserData.getInstance().getLocationPermission().toLowerCase() + "'";
                    break;
                case "is_contacts_enabled":
                    value = "'" + UserData.getInstance().getContactsPermission().toLowerCase() + "'";
                    break;
                case "is_push_enabled":
                    // This value is lower-cased but not quoted, unlike the other device keys.
                    value = UserData.getInstance().isPushEnabled().toLowerCase();
                    break;
                case "is_biometric_enabled":
                    value = "'" + UserData.getInstance().getBiometricState().toLowerCase() + "'";
                    break;
                case "device_orientation":
                    value = "'" + UserData.getInstance().getOrientation().toLowerCase() + "'";
                    break;
                case "locale":
                    value = "'" + UserData.getInstance().getLocale().toLowerCase() + "'";
                    break;
                case "place":
                    // replaceExpression with the full "ABBI(place)" text adds nothing after the
                    // final ')', so the value is used as returned by the getter.
                    value = replaceExpression(UserData.getInstance().getQuotedSsid(), expression);
                    break;
                case "time_on_screen":
                    // A bare number, so a rule can compare it directly, e.g. "ABBI(time_on_screen)
                    // > 30".
                    value = replaceExpression(String.valueOf(EventTracker.getInstance().getViewDuration()), expression);
                    break;
                case "user_pdr":
                    value = replaceExpression(UserData.getInstance().getQuotedPdr(), expression);
                    break;
                case "session_duration":
                    value = replaceExpression(String.valueOf(UserData.getInstance().getSessionDurationSeconds()), expression);
                    break;
                case "app_was_used":
                    // Milliseconds since the last session ended, or "0" if unknown.
                    value = replaceExpression(getTimeSinceLastSessionEnd(), expression);
                    break;
                case "sessions_cnt":
                    value = replaceExpression(PromotionManager2.getInstance().getPromoList().getSessionCount(), expression);
                    break;
                default:
                    value = "";
                    break;
            }

        } catch (Exception e) {
            AbbiLog.error("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            value = "";
        }
        return value;
    }

    /**
     * Returns "true" when the current epoch time in milliseconds lies in the inclusive range
     * "start,end", "false" when it does not, and "" if parsing fails.
     */
    private static String evaluateSchedule(String expression) {
        String out = "";
        try {
            String innerExp = getInnerExpression("SCHEDULE", expression);
            String[] args = innerExp.split(",");
            Long now = System.currentTimeMillis();
            // Example: "SCHEDULE(1000,2000)" evaluated at 1500 gives true, and at 2001 gives
            // false; missing arguments throw and are logged.
            boolean result = (now >= Long.parseLong(args[0]) && now <= Long.parseLong(args[1]));
            out = String.valueOf(result);
        } catch (Exception e) {
            AbbiLog.error("Failed to parseSchedule : " + expression + " , ERR " + e.getLocalizedMessage());
        }

        return out;
    }

    /**
     * Reads a 168-character weekly grid, one character per hour, and returns "true" if the slot
     * for the current local day and hour is '1'. Any other length gives "false", and an exception
     * gives "".
     */
    private static String evaluateTimeMetric(String expression) {
        String out = "";
        try {
            String innerExp = getInnerExpression("TIME_METRIC", expression);
            // 168 = 7 days × 24 hours; the index is (DAY_OF_WEEK - 1) × 24 + HOUR_OF_DAY, so index
            // 0 is Sunday 00:00, since Calendar.SUNDAY is 1.
            if (innerExp.length() == 168) {
                Calendar now = Calendar.getInstance();
                int weekDay = now.get(Calendar.DAY_OF_WEEK); // constant 1->7 not 0->6
                int hour = now.get(Calendar.HOUR_OF_DAY); // 0-23
                AbbiLog.debug("innerExp - " + innerExp);
                AbbiLog.debug("weekday*24 - " + (weekDay - 1) * 24);
                AbbiLog.debug("hour - " + hour);
                AbbiLog.debug("(innerExp.charAt((weekday*24)+hour))) - " + innerExp.charAt((weekDay - 1) * 24 + hour));
                // Example: Tuesday (DAY_OF_WEEK 3) at 14:00 reads index 2 × 24 + 14 = 62.
                if (innerExp.charAt(((weekDay - 1) * 24) + hour) == '1') // 0 -> off, 1 -> on
                {
                    out = String.valueOf(true);
                } else {
                    out = String.valueOf(false);
                }
            } else {
                out = String.valueOf(false);
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to parseTime : " + expression + " , ERR " + e.getLocalizedMessage());
        }
        return out;
    }

    /**
     * Resolves a user attribute by key and applies the same quoting as resolveAppValue. The key is
     * either the plain argument or "name.var" built from a getSharedPreferences form; errors give
     * "".
     */
    private static String resolveStoredValue(String expression) {
        String value = null;
        String key = expression;
        try {
            // Example: 'getSharedPreferences("prefs","score")' gives pName "prefs" from the text
            // before the first ',' and varName "score" from the text between that ',' and the
            // first ')', so the key is "prefs.score". Without a ')', substring throws and "" is
            // returned.
            if (expression.startsWith("getSharedPreferences")) {
                int firstDelimIdx = expression.indexOf(',');
                String shConfig = expression.substring(expression.indexOf('(') + 1, firstDelimIdx);
                String pName = shConfig.substring(shConfig.indexOf('"') + 1, shConfig.lastIndexOf('"'));

                String userVar = expression.substring(firstDelimIdx, expression.indexOf(')'));
                String varName = userVar.substring(userVar.indexOf('"') + 1, userVar.lastIndexOf('"'));
                key = pName + "." + varName;
            }

            // Unlike resolveAppValue, this uses getAttribute(key) instead of reading the map
            // directly.
            Object attribute = UserData.getInstance().getUserAttributes().getAttribute(key);
            if (attribute != null) {
                value = attribute.toString();
            }

            if (!TextUtils.isEmpty(value)) {
                // Numbers and booleans stay unquoted
                if (!(attribute instanceof Integer) && !(attribute instanceof Boolean)) {
                    value = "'" + value + "'";
                }
            }
            else {
                value = "";
            }

        } catch (Exception e) {
            AbbiLog.error("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            return "";
        }
        AbbiLog.debug("ABBI Expression [" + expression + "], output : [" + value + "]");
        return value;
    }
}
