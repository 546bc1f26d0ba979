package abbi.io.abbisdk;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores all goals sent via the API locally.
 * The goals data structure will be
 * { goal_name: [...] }
 * That is, each goal name has a list of goal occurrences. Each such occurrence has the arbitrary attributes
 * that were listed together with that goal, plus extra data such as the session id.
 */
public class GoalsManager {
    private static GoalsManager instance;
    public static String goalsManagerName = "GOALS_MANAGER";
    private static String GOALS = "GOALS";
    private static String timestampKey = "timestamp";
    private static String session_id = "session_id";
    private static String data = "data";
    private static String triggerKey = "trigger";

    private JSONObject goals;

    public GoalsManager(){
        Object goalsString = Storage.getInstance().getValue(GoalsManager.goalsManagerName, GOALS);
        try {
            if(goalsString != null && goalsString instanceof String){
                goals =  JSONObjectInstrumentation.init((String)goalsString);
            }
            else {
                goals = new JSONObject();
            }
        }
        catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
    }

    public static GoalsManager getInstance(){
        if(instance == null){
            instance = new GoalsManager();
        }
        return instance;
    }

    public static void reset(){
        instance = null;
        getInstance();
    }

    /**
     * sendOBGoalEvents
     * This function checks if in progress promotions contains OB params and send goal if necessary
     *
     * @param goal the goal name
     */
    private void sendObGoalEvents(String goal) {
        try {
            if(PromotionManager2.getInstance().getPromoData() != null) {
                Map<Map<String, String>, Long> obGoals = PromotionManager2.getInstance().getPromoData().getOnboardingGoals();
                for (Iterator<Map<String, String>> i = obGoals.keySet().iterator(); i.hasNext(); ) {
                    Map<String, String> obGoal = i.next();
                    long pid = obGoals.get(obGoal);
                    if (obGoal.containsValue(goal)) {
                        for (String key : obGoal.keySet()) {
                            if (obGoal.get(key).equals(goal)) {
                                sendOBGoalEvent(pid, goal, key);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to add OB goal event " + e.getMessage());
        }
    }

    private void save(){
        try {
            Storage.getInstance().putValue(goalsManagerName,
                    GOALS,
                    goals instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject)goals) : goals.toString());
        }
        catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
    }

    public int countPercentage(long promoId) {
        try {
            PromotionManager promoData = PromotionManager2.getInstance().getPromoData();
            Map<Map<String, String>, Long> ids = promoData.getOnboardingGoals();
            for (Iterator<Map<String, String>> i = ids.keySet().iterator(); i.hasNext(); ) {
                Map<String, String> map = i.next();
                if (ids.get(map) == promoId) {
                    int total = map.size();
                    int sum = 0;
                    for (String key : map.keySet()) {
                        if (!TextUtils.isEmpty(Storage.getInstance().getUserString(GoalsManager.goalsManagerName, key))) {
                            sum++;
                        }
                    }
                    return (int) (((float) sum * 100) / total);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to countPercentage " + e.getMessage());
        }

        return 0;
    }

    /**
     * Get the number of time a goal occurred.
     * @param goal the goal name as sent via the API.
     * @return how many times this goal occurred during the app lifetime.
     */
    public int getGoalCount(String goal){
        int count = 0;
        try {
            JSONArray goalOccurrences = goals.optJSONArray(goal);
            count = goalOccurrences == null ? 0 : goalOccurrences.length();
        }
        catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
        return count;
    }

    /**
     * Examine a goal, and see how many times it occurred, the occurrences are then filtered by attributes,
     * and those which match the required attributes are counted.
     *
     * @param goal - the goal in which to examine its arbitrary attributes
     * @param mysession - which sessions to look at: "current", "previous" or "any".
     * @param attributeName - the attribute name to be examined
     * @param operator - can be ==,!=,<,>
     * @param wanted - the value towards the operator
     * @return the number of matching goal occurrences
     */
    public int countValidGoalAttributes(String goal, String mysession, String attributeName, String operator, String wanted) {
        int validAtts = 0;
        try {
            JSONArray validGoals = new JSONArray();
            switch (mysession) {
                case "current":
                    validGoals = getGoalsByCurrentSession(goal,true);
                    break;

                case "previous":
                    validGoals = getGoalsByCurrentSession(goal,false);
                    break;

                case "any":
                    validGoals = goals.optJSONArray(goal);
                    break;
            }
            if (attributeName == null || operator == null || wanted == null){
                return validGoals.length();
            }

            String key;
            JSONObject item;
            for (int i = 0; i < validGoals.length(); i++) {
                item = (JSONObject) validGoals.get(i);
                key = item.optJSONObject(data) == null ? "" : item.optJSONObject(data).optString(attributeName, "");

                if(TextUtils.isEmpty(key)){
                    continue;
                }
                if(operator.equals("==") && key.equals(wanted)){
                    ++validAtts;
                } else if(operator.equals("!=") && !key.equals(wanted)){
                    ++validAtts;
                }

                if(ActivityHelper.isNumeric(""+key) && ActivityHelper.isNumeric(""+wanted)) {
                    if (operator.equals(">") && Integer.valueOf(key) > Integer.valueOf(wanted)) {
                        ++validAtts;
                    }
                    else if (operator.equals("<") && Integer.valueOf(key) < Integer.valueOf(wanted)) {
                        ++validAtts;
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to get validGoalAtts" + e.getMessage());
        }

        return validAtts;
    }

    /** Get the goal occurrences in the current session
     * @param goal - the goal to look examine
     * @param currSession - should we look for current session or else previous.
     * @return A JSONArray of the goal occurrences
     */
    public JSONArray getGoalsByCurrentSession(String goal, boolean currSession){
        JSONArray sessionGoals = new JSONArray();
        try {
            JSONArray gArray = goals.optJSONArray(goal);
            if(gArray != null){
                JSONObject goal_;
                for (int i=0; i < gArray.length(); i++){
                    goal_ = (JSONObject)gArray.get(i);
                    if(currSession && goal_.optString(session_id).equals(UserData.getInstance().getSessionId())){
                        sessionGoals.put(goal_);
                    }
                    else if (!currSession && !goal_.optString(session_id).equals(UserData.getInstance().getSessionId())){
                        sessionGoals.put(goal_);
                    }
                }
            }
        }
        catch (Exception e){
            AbbiLog.error(e.getMessage());
        }

        return sessionGoals;
    }

    /**
     * send OB goal event if it wasn't sent before
     *
     * @param promoId the promotion id
     * @param goal the goal name
     * @param key the onboarding item key
     */
    public void sendOBGoalEvent(long promoId, String goal, String key) {
        try {
            String savedData = Storage.getInstance().getUserString(GoalsManager.goalsManagerName, key);
            if (TextUtils.isEmpty(savedData) || !savedData.equals(goal)) {
                Storage.getInstance().putValue(GoalsManager.goalsManagerName, key, goal);
                ABBI.setUserAttribute(String.format("oblist_%d", promoId), countPercentage(promoId));
                EventTracker.getInstance().sendOnboardingItemCompleted(goal, promoId, key);
            }
        } catch (Exception e) {
            AbbiLog.error("failed to send OB goal event " + e.getMessage());
        }
    }

    public void addGoal(String goal, Map<String, Object> attributes, String trigger){
        try {
            EventTracker.getInstance().sendGoal(goal, new JSONObject(attributes), trigger);

            JSONObject new_goal = new JSONObject();
            new_goal.put(triggerKey, trigger);
            new_goal.put(timestampKey, System.currentTimeMillis());
            new_goal.put(session_id, UserData.getInstance().getSessionId());
            JSONObject attributes_ = null;
            if(attributes != null && attributes.size() > 0) {
                attributes_ = new JSONObject();
                for (String key : attributes.keySet()) {
                    attributes_.put(key, attributes.get(key));
                }
            }
            new_goal.put(data, attributes_);

            JSONArray goal_ = goals.optJSONArray(goal);
            if(goal_ == null){
                goal_ = new JSONArray();
            }

            goal_.put(new_goal);
            goals.put(goal,goal_);
            save();
            sendObGoalEvents(goal);
        }
        catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
    }
}
