/*
 * Applies a data step: each action of type "set_user_attribute" copies every key of its
 * "attributes" object into the shared user attributes as a string. Other action types are skipped,
 * and the callback then gets a null result.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataStepHandler implements StepHandler {
    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        try {
            JSONArray actions = step.getStepActions();
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                switch (action.optString("type")) {
                    case "set_user_attribute":
                        JSONObject userAttributes = action.optJSONObject("attributes");
                        Iterator<String> keys = userAttributes.keys();
                        while (keys.hasNext()) {
                            String property = keys.next();
                            UserData.getInstance()
                                    .getUserAttributes()
                                    .setAttribute(property, userAttributes.optString(property));
                        }
                        break;
                }
            }
            callback.onResult(null);
        } catch (Exception e) {
            AbbiLog.error("DataStep exception: " + e.getMessage());
            if (callback != null) callback.onRepeat();
        }
    }

    @Override
    public int getRepeatCount() {
        return 0;
    }

    @Override
    public int getRepeatDelay() {
        return 0;
    }
}
