package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the system's configuration changes (rotation, locale...) on to the SDK's bus. */
public class ConfigChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus2.getInstance().post("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", intent.getExtras());
    }
}
