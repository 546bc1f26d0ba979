package com.renvalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import org.appcelerator.titanium.TiRootActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import abbi.io.abbisdk.TestSdk;
import abbi.io.abbisdk.UserData;
import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/** The app's start starts the SDK, which fetches its definition and campaigns from the stand-in server and reports the session. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer("src/test/resources/server").start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}


	@Test
	public void appStartFetchesDefinitionAndCampaignsAndSendsSessionEvents() throws Exception {
		// started by the SDK's link as a device delivers it
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.walkme.renvalin-core:///send_goal/Linked"));
		assertEquals(TiRootActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Robolectric.buildActivity(TiRootActivity.class, link).setup();
		TestSdk.idleUntil(() -> !server.received("apps").isEmpty());
		Received apps = server.received("apps").get(0);
		assertEquals("3001;renvalin-core", new String(Base64.decode(apps.header("X-ABBI-KEY"), Base64.NO_WRAP)));

		TestSdk.idleUntil(() -> !server.received("promotions/101").isEmpty());
		TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> "session_started".equals(r.param("type"))));
		assertTrue(UserData.getInstance().getAppDefinition().isEnabled());
	}
}
