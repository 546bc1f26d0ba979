/*
 * Tests the app definition. A local HTTP server acts as the proxy gateway, and each request's real
 * URL arrives in its WM-Origin-Url header. That server answers the default region's "apps" request
 * with a 301 naming other regional servers, answers the regional retry with an error code, and
 * fails the campaigns request with 500. The setup runs once, and each test then checks one
 * outcome: the stored region and retry, or the field parsing with its defaults. The parsing test
 * builds AppDefinition objects directly from JSON.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The app definition: the region redirect of a failed fetch, the server's error codes (logged at start), a failed campaigns fetch, and the parsing rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDefinitionTest {

    /**
     * Static so the one-time setup is shared by both tests. A copy-on-write list is used because
     * the server thread adds entries while the test thread reads them.
     */
    private static final List<String> origins = new CopyOnWriteArrayList<>();
    private static final AtomicInteger dataFetched = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // A non-empty list means the server and SDK were already started by an earlier test.
        if (!origins.isEmpty()) return;
        // a gateway: the default region's "apps" answers 301 naming the app's region, whose answer carries an error code;
        // campaigns can't be had (500)
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String origin = ex.getRequestHeaders().getFirst("WM-Origin-Url");
            origins.add(origin);
            // "home" is the default region's apps request; only that request gets the 301 with
            // locations.
            boolean home = origin.startsWith("https://rtapi.nova.example/api/apps?");
            String body = home ? "{\"locations\":{\"api_server\":\"eu-rtapi.nova.example\",\"stats_server\":\"eu-stats.nova.example\"}}"
                    : origin.contains("/api/apps?") ? "{\"enabled\":true,\"err\":\"090218\",\"__ctx__\":{\"caps\":{},\"app\":{\"runtime_config\":{\"events\":{}}}}}" : "{}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Status codes: 301 for the home request, 500 for the campaigns request, and 200 for
            // everything else.
            ex.sendResponseHeaders(home ? 301 : origin.contains("/api/promotions?") ? 500 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
        EventBus2.getInstance().register((key, data) -> dataFetched.incrementAndGet(), "walkme.sdk.DATA_FETCHED");
        // Routes all SDK requests through the local server so the test sees every real URL.
        AbbiApi.startProxyGateway("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        ABBI.start(RuntimeEnvironment.getApplication(), "3001", "renvalin-core");
        // At least two requests are needed: the home apps request and then its regional retry.
        TestSdk.idleUntil(() -> origins.size() >= 2);
        TestSdk.idleUntil(() -> ShadowLog.getLogsForTag(ABBI.class.getName()).stream().anyMatch(l -> l.msg.contains("Application key not found")));
        // Exactly one data-fetched event, even though the campaigns fetch failed.
        TestSdk.idleUntil(() -> dataFetched.get() == 1); // the failed campaigns fetch still tells the campaign engine
    }

    @Test
    public void failedFetchWithLocationsStoresTheRegionAndRetriesThere() throws Exception {
        // The second request went to the region named in the 301 body.
        assertTrue(origins.get(1).startsWith("https://eu-rtapi.nova.example/api/apps?"));
        assertEquals("https://eu-stats.nova.example/api/", EventTracker.getInstance().getApiClient().getStatsUrl());
        // The redirect's locations are persisted under this key, so the region can be reused
        // later.
        String stored = Storage.getInstance().getUserString("APP_URL_REDIRECT_GDPR", "env");
        assertEquals("eu-rtapi.nova.example", new JSONObject(stored).getString("api_server"));
        assertTrue(UserData.getInstance().getAppDefinition().isEnabled());
    }

    @Test
    public void definitionFieldsAreParsedWithTheirDefaults() throws Exception {
        // Captured so the test can check that disabled error handling leaves the default handler
        // untouched.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AppDefinition def = new AppDefinition(new JSONObject("{\"enabled\":true,\"multilang\":{\"url\":\"https://t.example/fr\",\"name\":\"fr\"},"
                + "\"__ctx__\":{\"caps\":{\"max_session_imps\":4},\"user\":{\"goals\":\"g1|g2\"},\"app\":{\"type\":11,"
                + "\"power_mode\":{\"interval\":7,\"num_of_taps\":3,\"password_version\":\"2\"},"
                + "\"runtime_config\":{\"events\":{\"enabled\":true},\"error_handling\":{\"enabled\":false},\"filtered_sdk_events\":[\"users\"]},"
                + "\"offline_mode\":{\"num_of_days\":2,\"num_of_files\":3,\"num_of_records\":4},\"maybe_frequency\":{\"type\":\"days\",\"interval\":6},"
                + "\"account_settings\":{\"multi_language_enabled\":true},\"attributes\":[]}}}"));
        assertTrue(def.isEnabled());
        assertEquals(4, def.getCaps().getInt("max_session_imps"));
        assertEquals(Arrays.asList("g1", "g2"), def.getGoals());
        // The power mode interval is given in seconds and returned in milliseconds: 7 becomes
        // 7000.
        assertEquals(7000, def.getPowerModeInterval());
        assertEquals(3, def.getNumOfTaps());
        assertEquals("2", def.getPasswordVersion());
        assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(def.getOfflineDays(), def.getOfflineFiles(), def.getOfflineRecords()));
        assertEquals("days", def.getMaybeFrequencyType());
        assertEquals(6, def.getMaybeInterval());
        assertEquals("https://t.example/fr", def.getMultilangUrl());
        assertEquals("fr", def.getMultilangName());
        // Parsing also configures AppInspector: debug mode is turned on, and the
        // filtered_sdk_events entries become custom tags.
        assertTrue(AppInspector.getInstance().isDebugMode());
        assertTrue(AppInspector.getInstance().getCustomTags().contains("users"));
        assertEquals(before, Thread.getDefaultUncaughtExceptionHandler());

        // no context: default caps; multilang ignored unless the account enables it
        def = new AppDefinition(new JSONObject("{\"multilang\":{\"url\":\"https://t.example/fr\",\"name\":\"fr\"}}"));
        assertFalse(def.isEnabled());
        assertEquals(30000, def.getCaps().getInt("imps_delta"));
        assertEquals(10, def.getCaps().getInt("max_session_imps"));
        assertNull(def.getMultilangUrl());
    }
}
