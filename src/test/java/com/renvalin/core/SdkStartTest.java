package com.renvalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.appcelerator.titanium.TiRootActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.AbbiApi;
import abbi.io.abbisdk.EventTracker;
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
		// Port 8765 is fixed and shared by every test in this class. StartApp binds the same port,
		// so the two cannot run at the same time.
		server = new StubServer("src/test/resources/server").start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}


	private static List<Received> events(String type) {
		return server.received("events").stream().filter(r -> type.equals(r.param("type"))).collect(Collectors.toList());
	}

	@Test
	public void appStartFetchesDefinitionAndCampaignsAndSendsSessionEvents() throws Exception {
		// started by the SDK's link as a device delivers it; the launcher is open before the definition's answer is in
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.walkme.renvalin-core:///send_goal/Linked"));
		// The link must resolve through the manifest's intent filter to the launcher, or the SDK
		// never sees it at start.
		assertEquals(TiRootActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		// Only create runs here, so the button becomes the content view before start and resume
		// hook the window.
		ActivityController<TiRootActivity> launcher = Robolectric.buildActivity(TiRootActivity.class, link).create();
		Button button = new Button(launcher.get());
		button.setText("Scan");
		launcher.get().setContentView(button);
		launcher.start().resume().visible();
		TestSdk.idleUntil(() -> !server.received("apps").isEmpty());
		Received apps = server.received("apps").get(0);
		// The X-ABBI-KEY header is Base64 without line breaks of "<id>;<name>".
		assertEquals("3001;renvalin-core", new String(Base64.decode(apps.header("X-ABBI-KEY"), Base64.NO_WRAP)));

		TestSdk.idleUntil(() -> !server.received("promotions/101").isEmpty());
		TestSdk.idleUntil(() -> !events("session_started").isEmpty());
		assertTrue(UserData.getInstance().getAppDefinition().isEnabled());

		// the launcher is tracked, its link handled at once, its window hooked; the first Home and return are reported
		TestSdk.idleUntil(() -> events("view_transition").stream().anyMatch(r -> "TiRootActivity".equals(r.param("to_view"))));
		TestSdk.idleUntil(() -> events("goal").stream().anyMatch(r -> "Linked".equals(r.param("goal_id"))));
		// Both events share the same down time and are 50 ms apart, at (10,10), which lies inside
		// the button that fills the window.
		long t = SystemClock.uptimeMillis();
		button.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		TestSdk.idleUntil(() -> events("interaction").stream().anyMatch(r -> "BUTTON".equals(r.param("element"))));
		// Pause and stop send the app to the background; restart and resume bring it back to the
		// foreground.
		launcher.pause().stop();
		TestSdk.idleUntil(() -> !events("app_entered_bg").isEmpty());
		launcher.restart().resume();
		TestSdk.idleUntil(() -> !events("app_entered_fg").isEmpty());

		// the offline queue keeps the definition's limits: its num_of_records (3) failed sends are written to a file
		File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
		// Port 1 on loopback refuses the connection, so each send fails at once instead of timing
		// out.
		AbbiApi.startProxyGateway("http://127.0.0.1:1/"); // nothing listens: every send fails
		for (int i = 0; i < 3; i++) {
			EventTracker.getInstance().trackEvent(EventTracker.EventType.MONITORING_VIEW, null);
		}
		// listFiles gives null until the events folder exists.
		TestSdk.idleUntil(() -> stored.listFiles() != null && stored.listFiles().length > 0);
	}
}
