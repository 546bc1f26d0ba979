/*
 * Checks that the application Robolectric builds from the manifest has already posted its app info
 * and create steps, installed its asset decryption helper and set up the JavaScript runtime with
 * all of its external modules. The expected module list is ordered, and the runtime's module map
 * and the custom module info map must each match it in exactly that order. Ten modules received
 * the application in their app-create hook, and only one module is a JS module.
 */
package com.renvalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreApplicationTest {

	private static final List<String> MODULES = Arrays.asList("ti.barcode", "com.mirasense.scanditsdk",
			"ti.playservices", "hyperloop", "ti.map", "ti.mediapicker", "ti.compression", "ti.imagefactory",
			"com.exygy.showkeyboard", "appcelerator.encrypteddatabase", "ti.identity", "com.alcoapps.imageutility",
			"com.renvalin.newrelic", "com.skypanther.picatsize", "ti.paint", "com.drtech.altbeacon",
			"com.acktie.mobile.android.barcode", "ti.imagepicker", "ti.ga", "firebase.core", "firebase.analytics",
			"firebase.cloudmessaging");

	@Test
	public void startThroughManifestRegistersEveryModule() {
		// No @Config is given, so the application comes from the manifest, and the cast needs it
		// to be this class.
		CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.isAppInfoPosted());
		assertTrue(app.isCreatePosted());
		assertEquals("com.renvalin.core", app.getAppInfo().getId());
		assertTrue(KrollAssetHelper.getAssetCrypt() instanceof AssetCryptImpl);

		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		assertSame(app, runtime.getContext());
		// List.copyOf keeps the map's iteration order, so this checks order as well as membership.
		assertEquals(MODULES, List.copyOf(runtime.getExternalModules().keySet()));
		// The map's values are classes, and each is checked by its name.
		assertEquals("ti.playservices.PlayServicesBootstrap", runtime.getExternalModules().get("ti.playservices").getName());
		assertEquals("ti.playservices.CommonJsSourceProvider",
				V8Runtime.getExternalCommonJsModules().get("ti.playservices").getName());

		Map<String, KrollModuleInfo> infos = KrollModule.getCustomModuleInfoList();
		assertEquals(MODULES, List.copyOf(infos.keySet()));
		assertEquals("4.0.2", infos.get("ti.barcode").version);
		assertTrue(infos.get("ti.playservices").isJSModule());
		// ti.playservices is the only module flagged as a JS module.
		assertEquals(1, infos.values().stream().filter(KrollModuleInfo::isJSModule).count());

		Map<Class<?>, ?> created = KrollModule.getCreatedModules();
		assertEquals(10, created.size());
		// Each module in the map was handed the same application object.
		for (Object handed : created.values()) {
			assertSame(app, handed);
		}
		assertNotNull(created.keySet().stream().filter(c -> c.getName().equals("firebase.cloudmessaging.CloudMessagingModule")).findFirst().orElse(null));
	}
}
