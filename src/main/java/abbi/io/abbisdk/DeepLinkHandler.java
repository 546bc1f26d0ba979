/*
 * Turns the data URI of an activity's intent into one SDK call. The URI is acted on only when its
 * scheme contains the fixed SDK prefix and the user's pmode key. The first path segment picks the
 * action, the second segment supplies its argument, and the query parameters become a
 * name-to-value map. Any failure, such as a missing segment, is logged and swallowed.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    public static void handleDeepLink(Intent intent){

        List<String> pathSegments;
        List<UrlQuerySanitizer.ParameterValuePair> paramList = null;
        HashMap<String, Object> data;
        try
        {
            Uri uri = intent.getData();

            if(uri != null){
              String scheme = uri.getScheme();

              if(scheme.contains("com.walkme") && scheme.contains(UserData.getInstance().getPmodeKey())){

                  pathSegments = uri.getPathSegments();
                  data = new HashMap<>();

                  if(uri.getQuery()!= null){

                      // Parses the full data string; when a parameter name repeats, its later
                      // value overwrites the earlier one in the map.
                      UrlQuerySanitizer san = new UrlQuerySanitizer(intent.getDataString());
                      paramList = san.getParameterList();

                      for(int i = 0 ; i < paramList.size() ; i++){
                          data.put((paramList.get(i).mParameter), paramList.get(i).mValue);
                      }
                  }

                  // An unrecognised first segment does nothing; a missing second segment throws
                  // and ends in the catch below.
                  switch (pathSegments.get(0)) {
                      case "send_goal":
                          AbbiLog.info("WMDeepLink - send_goal");
                          ABBI.sendGoal(pathSegments.get(1),data,"API");
                          break;

                      case "set_user_attribute":
                          AbbiLog.info("WMDeepLink - set_user_attribute");
                          ABBI.setUserAttributes(data);
                          break;

                      case "set_private_user_attribute":
                          AbbiLog.info("WMDeepLink - set_private_user_attribute");
                          ABBI.setPrivateUserAttributes(data);
                          break;

                      case "trigger_campaign":

                          AbbiLog.info("WMDeepLink - trigger_campaign");
                          String trigger = pathSegments.get(1);

                          // Only the first query parameter's value is passed on. For example,
                          // trigger_campaign/t1?x=abc calls trigger("t1", "abc"); with no query,
                          // trigger("t1") is called.
                          if(paramList == null){
                              ABBI.trigger(trigger);
                          }else {
                              ABBI.trigger(trigger, paramList.get(0).mValue);
                          }

                          break;

                      case "restart_sdk":
                          AbbiLog.info("WMDeepLink - restart_sdk");
                          ABBI.restartSdk(true);
                          break;

                      case "set_user_id":
                          AbbiLog.info("WMDeepLink - set_user_id");
                          ABBI.setUserId(pathSegments.get(1));
                          break;
                  }
              }
            }
        }catch (Exception e)
        {
            AbbiLog.error("Can't initialized deep link " + e);
        }
    }
}
