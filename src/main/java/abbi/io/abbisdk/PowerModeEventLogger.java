/*
 * Posts a power mode event to the stats endpoint as one JSON object. The object holds the user
 * data, the stored username, session timing, the bubble position and the event type, with caller
 * params merged last. While a config is loaded, types listed in AppInspector's custom tags are not
 * sent. The single instance is created on the first getInstance call.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PowerModeEventLogger
{
    private static PowerModeEventLogger instance;

    private PowerModeEventLogger()
    {

    }

    public static PowerModeEventLogger getInstance()
    {
        if (instance == null)
        {
            instance = new PowerModeEventLogger();
        }
        return instance;
    }

    public void sendPowerModeEvent(String type, SdkSession session, JSONObject params)
    {
        // Sends when there is no config, or when the type is not among the custom tags. For
        // example, with a config loaded and tag 'x' listed, type 'x' sends nothing.
        if (AppInspector.getInstance().getConfig() == null ||
            !AppInspector.getInstance().getCustomTags().contains(type))
        {
            AbbiApi api = new AbbiApi();

            JSONObject json = UserData.getInstance().toJson();
            try
            {
                if (!TextUtils.isEmpty(Storage.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME")))
                {
                    json.put("username", Storage.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME"));
                }


                json.put("pm_login_ts", session.getSettings().getLoginTime());

                json.put("pm_session_duration", session.getSettings().getSessionDuration());

                // Both bubble keys are added only if the session has a bubble and that bubble
                // reports a position; otherwise both are left out.
                Point bubblePos = null;


                if (session.hasBubble())
                {
                    bubblePos = session.getBubble().getMainBubblePosition();
                }

                if (bubblePos != null)
                {
                    json.put("pm_bbl_pos_x", bubblePos.x);
                    json.put("pm_bbl_pos_y", bubblePos.y);
                }


                json.put("type", type);

                // Keys from params are put last, so they replace same-named keys built above, such
                // as 'type'.
                if (params != null)
                {
                    Iterator<String> iter = params.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        Object v = params.opt(key);
                        json.put(key, v);
                    }
                }


            }
            catch (Exception e)
            {
                // The failure is logged and the partly filled object is still posted below.
                AbbiLog.error(e.toString());
            }

            String url = api.getStatsUrl() + "pm_events";

            api.postAsync((Object) json, url, new JsonCallback()
            {
                @Override
                public void onResponse(JSONObject data)
                {
                    AbbiLog.error("sendPowerModeEvent FAILED");
                }

                @Override
                public void onResponseWithHeaders(JSONObject data, Map<String, List<String>> headers)
                {
                    AbbiLog.debug("PowerMode event sent successfully");
                }
            });
        }
    }
}
