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
import org.robolectric.shadows.ShadowLog;

/** Starts the app in its host, Robolectric, from its manifest and launcher activity, and prints what the start did. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(TiRootActivity.class).setup();
		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		System.out.println("Runtime modules: " + runtime.getExternalModules().keySet());
		System.out.println("CommonJS modules: " + V8Runtime.getExternalCommonJsModules().keySet());
		for (Map.Entry<String, KrollModuleInfo> info : KrollModule.getCustomModuleInfoList().entrySet()) {
			System.out.println("Module info: " + info.getKey() + " " + info.getValue().version + (info.getValue().isJSModule() ? " (JS)" : ""));
		}
		System.out.println("onAppCreate called on: " + KrollModule.getCreatedModules().keySet());
	}
}
