package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import abbi.io.stubserver.StubServer;

/** Starts the SDK against the stand-in server with the sample data, as the app's start does, on a free port. */
public final class TestSdk {

    public static StubServer start() throws Exception {
        StubServer server = serve("src/test/resources/server");
        // Returns only once campaign 101 has been requested and its data parsed, so callers can
        // rely on promotion data being present.
        idleUntil(() -> !server.received("promotions/101").isEmpty() && PromotionManager2.getInstance().getPromoData() != null);
        return server;
    }

    /** Starts the SDK against a stand-in server with the data of the given folder, without waiting for its answers. */
    public static StubServer serve(String dataFolder) throws Exception {
        // Port 0 lets the server pick any free port, so repeated runs don't clash; baseUrl()
        // carries the port it chose.
        StubServer server = new StubServer(dataFolder).start(0);
        AbbiApi.startProxyGateway(server.baseUrl());
        if (AppInspector.getInstance().isSdkStarted()) {
            // a later test of the class runs in a new Application: it gets the SDK's activity callbacks, as the app's one Application has them
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(AppInspector.getInstance());
        }
        ABBI.start(RuntimeEnvironment.getApplication(), "3001", "renvalin-core");
        return server;
    }

    /** Runs the main looper until the condition holds (background requests post their answers to it). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds, each running whatever the background
        // threads have posted so far.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A condition that never held fails the test here instead of letting the caller go on with
        // missing data.
        assertTrue(done.getAsBoolean());
    }
}
