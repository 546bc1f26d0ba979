/*
 * Walks through server URL selection in a single test. First it sets the QA environment, then
 * overrides individual servers with applyServerUrls, then switches to a self-hosted local stub
 * server. After that it starts the SDK against the stub and checks that a GET value and a failed
 * integration behave as expected. The environment and URL setters are static, so they affect every
 * AbbiApi instance, including the one created before them.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/** Server selection: environment, region URLs, then a self-hosted server that gets the rt-api requests directly. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbbiApiTest {

    @Test
    public void environmentRegionAndSelfHostedServerSelectTheUrls() throws Exception {
        AbbiApi api = new AbbiApi();
        AbbiApi.setEnvironment("QA");
        assertEquals("https://qa-stats.nova.example/api/", api.getStatsUrl());
        assertEquals("https://qa-rtapi.nova.example/api/", api.getApiUrl());
        assertEquals("https://qa-dtapi.nova.example/api/", api.getAppUrl());
        assertEquals("https://qa-assets.nova.example/sdk/", AbbiApi.getAssetsUrl());

        AbbiApi.applyServerUrls(new JSONObject("{\"stats_server\":\"127.0.0.1:9\",\"assets\":\"eu-assets.nova.example\"}"));
        // Only the servers named in the JSON change: the host is put into an https URL with
        // "/api/", while rt-api keeps its QA URL.
        assertEquals("https://127.0.0.1:9/api/", api.getStatsUrl());
        assertEquals("https://qa-rtapi.nova.example/api/", api.getApiUrl());
        assertEquals("https://eu-assets.nova.example/sdk/", AbbiApi.getSdkAssetsUrl());

        StubServer server = new StubServer("src/test/resources/server").start(0);
        // Drops the trailing slash of the stub's base URL so that base + "/api/" has no double
        // slash.
        String base = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        AbbiApi.startSelfHosted(base);
        assertEquals(base + "/api/", api.getApiUrl());
        assertEquals(base + "/sdk/", AbbiApi.getAssetsUrl());
        // In self-hosted mode the main API URL points at the stub, but getRtApiUrl still returns
        // the environment's QA URL.
        assertEquals("https://qa-rtapi.nova.example/api/", api.getRtApiUrl());
        assertEquals("SELF-HOSTED", AbbiApi.getEnvironment());

        ABBI.start(RuntimeEnvironment.getApplication(), "3001", "renvalin-core");
        TestSdk.idleUntil(() -> !server.received("promotionsSelfHosted").isEmpty());
        Received apps = server.received("apps").get(0);
        // The apps request reached the stub carrying no origin value.
        assertNull(apps.origin);

        // a GET's value keeps its space
        api.getAsync(new JSONObject().put("q", "gift card"), base + "/api/lookup", false, new JsonCallback() {
            public void onResponse(JSONObject response) { }
            public void onResponseWithHeaders(JSONObject response, java.util.Map<String, java.util.List<String>> headers) { }
        });
        TestSdk.idleUntil(() -> !server.received("lookup").isEmpty());
        assertEquals("gift card", server.received("lookup").get(0).param("q"));
        // an integration that gets no answer fails, as a refused one does
        assertFalse(api.integrateApp("unknown://3001", "7001", "token"));
    }
}
