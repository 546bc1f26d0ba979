/*
 * Checks that a system configuration-changed broadcast makes UserData update its "dorien" value
 * from the portrait value to the landscape one, with the stub server stopped afterwards.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBus2Test {

    // the system's configuration broadcast reaches UserData (a bus listener the SDK registers) through ConfigChangeReceiver
    @Test
    public void configurationChangeReachesUserDataThroughTheBus() throws Exception {
        StubServer server = TestSdk.start();
        try {
            // Refreshes first so "dorien" reflects the default portrait qualifiers before the
            // change.
            UserData.getInstance().updateOrientation();
            assertEquals("PRT_REG", UserData.getInstance().toJson().getString("dorien"));
            // Switching qualifiers alone only changes resources; the broadcast on the next line is
            // what the SDK reacts to, and idleUntil keeps idling until the new value appears.
            RuntimeEnvironment.setQualifiers("+land");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            TestSdk.idleUntil(() -> "LSL".equals(UserData.getInstance().toJson().optString("dorien")));
        } finally {
            server.stop();
        }
    }
}
