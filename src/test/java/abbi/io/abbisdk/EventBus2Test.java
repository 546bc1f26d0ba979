package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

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
            UserData.getInstance().updateOrientation();
            assertEquals("PRT_REG", UserData.getInstance().toJson().getString("dorien"));
            RuntimeEnvironment.setQualifiers("+land");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            TestSdk.idleUntil(() -> "LSL".equals(UserData.getInstance().toJson().optString("dorien")));
        } finally {
            server.stop();
        }
    }

    private static class Recorder implements EventBus2.EventBusListener {
        final List<String> got = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        @Override
        public void onBusEvent(String key, Bundle data) {
            got.add(key + "=" + (data != null ? data.getString("v") : null));
            threads.add(Thread.currentThread());
        }
    }

    private static Bundle value(String v) {
        Bundle b = new Bundle();
        b.putString("v", v);
        return b;
    }

    // delivery by key, every key when none given, keys added by a later register, unregister (also during a delivery)
    @Test
    public void deliversByKeyAndStopsAfterUnregister() {
        EventBus2 bus = EventBus2.getInstance();
        Recorder a = new Recorder(), all = new Recorder();
        bus.register(a, "k1");
        bus.register(a, "k2");
        bus.register(all);
        bus.post("k1", value("1"));
        bus.post("k2", value("2"));
        bus.post("k3", null);
        assertEquals(List.of("k1=1", "k2=2"), a.got);
        assertEquals(List.of("k1=1", "k2=2", "k3=null"), all.got);

        bus.unregister(a);
        bus.post("k1", value("x"));
        assertEquals(2, a.got.size());
        assertEquals(4, all.got.size());

        final Recorder later = new Recorder();
        bus.register(new EventBus2.EventBusListener() {
            @Override
            public void onBusEvent(String key, Bundle data) {
                EventBus2.getInstance().unregister(later);
            }
        }, "k4");
        bus.register(later, "k4");
        bus.post("k4", null);
        assertTrue(later.got.isEmpty());
        bus.unregister(all);
    }

    // a post from a background thread is delivered on the main thread
    @Test
    public void postFromAnotherThreadArrivesOnMainThread() throws Exception {
        Recorder r = new Recorder();
        EventBus2.getInstance().register(r, "bg");
        Thread t = new Thread(() -> EventBus2.getInstance().post("bg", value("from bg")));
        t.start();
        t.join();
        TestSdk.idleUntil(() -> !r.got.isEmpty());
        assertEquals(List.of("bg=from bg"), r.got);
        assertEquals(Looper.getMainLooper().getThread(), r.threads.get(0));
        EventBus2.getInstance().unregister(r);
    }
}
