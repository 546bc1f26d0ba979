package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetLoaderTest {

    @Test
    public void loadsTheFourBridgeScripts() {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"wmm_js_utils_lib", "wm_js_app_plugin", "wm_js_walkme_web", "wm_js_native_bridge_android"}) {
            String script = AssetLoader.loadText(context, name);
            assertNotNull(name, script);
            assertTrue(name, script.length() > 100);
        }
        assertNull(AssetLoader.loadText(context, "no_such_script"));
    }
}
