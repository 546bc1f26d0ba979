/*
 * Runs the launcher until the server records a promotion impression, then prints the runtime's
 * modules, the CommonJS modules, each module's info, the modules whose app-create hook ran, and
 * one line per received request. Nothing is asserted beyond the wait, and the server is stopped in
 * finally even when the wait fails.
 */
package com.renvalin.core;

import java.util.Map;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.TestSdk;
import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

/**
 * Starts the app in its host, Robolectric, from its manifest and launcher activity, with the SDK's stand-in server on the
 * address the manifest names, and prints what the start did and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server is started before the activity, so the SDK's first requests reach it on this
		// port.
		StubServer server = new StubServer("src/test/resources/server").start(8765);
		try {
			Robolectric.buildActivity(TiRootActivity.class).setup();
			TestSdk.idleUntil(() -> server.received("events").stream().anyMatch(r -> "promo_imp".equals(r.param("type"))));
			V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
			System.out.println("Runtime modules: " + runtime.getExternalModules().keySet());
			System.out.println("CommonJS modules: " + V8Runtime.getExternalCommonJsModules().keySet());
			for (Map.Entry<String, KrollModuleInfo> info : KrollModule.getCustomModuleInfoList().entrySet()) {
				System.out.println("Module info: " + info.getKey() + " " + info.getValue().version + (info.getValue().isJSModule() ? " (JS)" : ""));
			}
			System.out.println("onAppCreate called on: " + KrollModule.getCreatedModules().keySet());
			System.out.println("The SDK's stand-in server received:");
			for (Received r : server.received()) {
				String type = r.param("type");
				// Everything from the first "?" is dropped, so "/events?type=x" prints as
				// "/events".
				System.out.println("  " + r.method + " " + r.path.replaceAll("\\?.*", "") + (type == null ? "" : " type=" + type) + " -> " + r.status);
			}
		} finally {
			server.stop();
		}
	}
}
