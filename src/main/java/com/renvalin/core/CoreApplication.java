/*
 * Boots the Titanium application. After the base setup it installs the app info and the asset
 * decryption, then builds a V8 runtime and registers each listed native module's bootstrap class
 * and one CommonJS source provider by reflection. It then starts the Kroll runtime with those
 * registrations. Next it publishes metadata for every module, running the static onAppCreate hook
 * first for the modules that have one. Last it starts the guidance SDK from the manifest's
 * meta-data. Every class load or hook failure is logged and rethrown unchecked, so the app stops
 * in onCreate instead of starting with a module missing.
 */
package com.renvalin.core;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AbbiApi;

/**
 * Final application class that owns all module wiring. The empty verifyCustomModules override at
 * the end means the module list lives only in the calls inside onCreate.
 */
public final class CoreApplication extends TiApplication {

	/**
	 * Log tag shared by every failure message in onCreate, so all module load and hook errors can
	 * be filtered together.
	 */
	private static final String TAG = "CoreApplication";

	@Override
	public void onCreate() {
		// Runs the inherited Titanium setup before anything else, so the fields and helpers used
		// below, such as appInfo, exist when they are touched.
		super.onCreate();
		// Replaces the inherited appInfo with this app's CoreAppInfo before postAppInfo, which
		// therefore works with this instance rather than a default one.
		appInfo = new CoreAppInfo(this);
		postAppInfo();

		// Installs the decryptor that KrollAssetHelper uses for assets. This happens before the
		// runtime is created and any module loads, so every later asset read goes through
		// AssetCryptImpl.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

		// One runtime instance collects all module registrations below and is handed to
		// KrollRuntime.init only after the last of them.
		V8Runtime runtime = new V8Runtime();

		try {
			// Each block registers a module id with its bootstrap class, named by string and
			// loaded with Class.forName. The raw (Class) cast lets the Class<?> from forName pass
			// to addExternalModule without a generic type check. The id given here, such as
			// "ti.barcode", is repeated as the second string of that module's KrollModuleInfo
			// further down.
			runtime.addExternalModule("ti.barcode", (Class) Class.forName("ti.barcode.BarcodeBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.barcode.BarcodeBootstrap");
			// Same rethrow used in every block. A RuntimeException passes through unchanged, while
			// a checked ClassNotFoundException or an Error such as NoClassDefFoundError is wrapped
			// in a RuntimeException. That way onCreate needs no throws clause and still aborts on
			// the first missing class, before later modules are tried.
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.mirasense.scanditsdk", (Class) Class.forName("com.mirasense.scanditsdk.ScanditsdkBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.mirasense.scanditsdk.ScanditsdkBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.playservices", (Class) Class.forName("ti.playservices.PlayServicesBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.playservices.PlayServicesBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			// Unlike the other registrations this is a static call on V8Runtime, and it registers
			// a CommonJS source provider. It uses the same id as the playservices bootstrap added
			// just above, and it pairs with the setIsJSModule flag set on that module's metadata
			// below.
			V8Runtime.addExternalCommonJsModule("ti.playservices", (Class) Class.forName("ti.playservices.CommonJsSourceProvider"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external CommonJS module: " + "ti.playservices.CommonJsSourceProvider");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("hyperloop", (Class) Class.forName("hyperloop.HyperloopBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "hyperloop.HyperloopBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.map", (Class) Class.forName("ti.map.MapBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.map.MapBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.mediapicker", (Class) Class.forName("ti.mediapicker.TiMediaPickerBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.mediapicker.TiMediaPickerBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.compression", (Class) Class.forName("ti.compression.CompressionBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.compression.CompressionBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.imagefactory", (Class) Class.forName("ti.imagefactory.ImageFactoryBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.imagefactory.ImageFactoryBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.exygy.showkeyboard", (Class) Class.forName("com.exygy.showkeyboard.TiExygyShowKeyboardAndroidBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.exygy.showkeyboard.TiExygyShowKeyboardAndroidBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("appcelerator.encrypteddatabase", (Class) Class.forName("appcelerator.encrypteddatabase.EncrypteddatabaseBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "appcelerator.encrypteddatabase.EncrypteddatabaseBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.identity", (Class) Class.forName("ti.identity.IdentityBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.identity.IdentityBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.alcoapps.imageutility", (Class) Class.forName("com.alcoapps.imageutility.ImageutilityBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.alcoapps.imageutility.ImageutilityBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.renvalin.newrelic", (Class) Class.forName("com.renvalin.newrelic.NewrelicandroidBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.renvalin.newrelic.NewrelicandroidBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.skypanther.picatsize", (Class) Class.forName("com.skypanther.picatsize.PicatsizeBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.skypanther.picatsize.PicatsizeBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.paint", (Class) Class.forName("ti.paint.PaintBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.paint.PaintBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.drtech.altbeacon", (Class) Class.forName("com.drtech.altbeacon.AltbeaconAndroidModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.drtech.altbeacon.AltbeaconAndroidModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("com.acktie.mobile.android.barcode", (Class) Class.forName("com.acktie.mobile.android.barcode.AcktiemobileandroidbarcodeBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.acktie.mobile.android.barcode.AcktiemobileandroidbarcodeBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.imagepicker", (Class) Class.forName("ti.imagepicker.ImagepickerBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.imagepicker.ImagepickerBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("ti.ga", (Class) Class.forName("ti.ga.TigaBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.ga.TigaBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("firebase.core", (Class) Class.forName("firebase.core.TitaniumFirebaseCoreBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.core.TitaniumFirebaseCoreBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("firebase.analytics", (Class) Class.forName("firebase.analytics.TitaniumFirebaseAnalyticsBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.analytics.TitaniumFirebaseAnalyticsBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		try {
			runtime.addExternalModule("firebase.cloudmessaging", (Class) Class.forName("firebase.cloudmessaging.CloudMessagingBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.cloudmessaging.CloudMessagingBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		// Hands the runtime to Kroll once every addExternalModule and addExternalCommonJsModule
		// call has run. This is why all registrations sit above this line.
		KrollRuntime.init(this, runtime);

		// Completes the inherited post-creation step after the runtime exists and before any
		// module hook or metadata registration, keeping those steps in this order.
		postOnCreate();

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"barcode",
			"ti.barcode",
			"fe2e658e-0eaf-44a6-b6d1-c074d6b986a3",
			"4.0.2",
			"Lets you process 1D/2D barcodes.",
			"Casey Placeholder & Jordan Sample",
			"Apache License, Version 2.0",
			"Copyright (c) 2010-2016 by Appcelerator, Inc."
		));
		try {
			// getMethod finds only a public onAppCreate taking a TiApplication, and invoke with a
			// null target requires that method to be static. A missing class, a missing method or
			// a non-static method all land in the catch block, as does any exception thrown by the
			// hook itself.
			Method method = Class.forName("com.mirasense.scanditsdk.ScanditsdkModule").getMethod("onAppCreate", TiApplication.class);
			// Each hook runs after runtime init and directly before its own module's metadata is
			// registered, so the hooks run in the order their modules appear here.
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "com.mirasense.scanditsdk.ScanditsdkModule" + "." + "onAppCreate" + "()");
			// Reflection wraps anything the hook throws in an InvocationTargetException.
			// Unwrapping it means an IllegalStateException thrown inside onAppCreate is rethrown
			// as itself rather than wrapped twice. Other failures, such as ClassNotFoundException
			// or NoSuchMethodException, have no cause to unwrap and are wrapped once below.
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"scanditsdk",
			"com.mirasense.scanditsdk",
			"e9349273-685c-47ca-968c-0819f58911d6",
			"5.12.0",
			"scanditsdk",
			"Scandit AG",
			"Custom",
			"Copyright (c) 2018 by Scandit AG"
		));
		// Kept in a local variable rather than passed inline because the JS-module flag has to be
		// set before the info is registered.
		KrollModuleInfo module = new KrollModuleInfo(
			"playservices",
			"ti.playservices",
			"32184149-411f-436b-92a8-c6ddb98a5fb6",
			"16.1.3",
			"Titanium Google Play Services module.",
			"",
			"Apache Public License v2",
			"Copyright (c) 2017-2019 by Axway Appcelerator"
		);
		// Marks playservices as a JavaScript module, matching the CommonJS source provider
		// registered for "ti.playservices" before runtime init.
		module.setIsJSModule(true);
		KrollModule.addCustomModuleInfo(module);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"hyperloop-android",
			"hyperloop",
			"bdaca69f-b316-4ce6-9065-7a61e1dafa39",
			"4.0.2",
			"hyperloop-android",
			"Appcelerator",
			"Appcelerator Commercial License",
			"Copyright (c) 2017 Appcelerator, Inc."
		));
		// Modules without an onAppCreate hook, such as map, compression, imagefactory,
		// encrypteddatabase, identity, picatsize, paint and the firebase core and analytics
		// modules, only get a metadata entry here.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"map",
			"ti.map",
			"f0d8fd44-86d2-4730-b67d-bd454577aeee",
			"4.4.0",
			"External version of Map module to support new Google Map v2 sdk",
			"Appcelerator",
			"Apache Public License v2",
			"Copyright (c) 2013-present by Axway, Inc."
		));
		try {
			Method method = Class.forName("ti.mediapicker.TiMediaPickerModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "ti.mediapicker.TiMediaPickerModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"timediapicker",
			"ti.mediapicker",
			"eebf3061-a7c1-4f22-b665-87ea9771c0b0",
			"2.0.0",
			"-",
			"Taylor (code.example/taylor)",
			"-",
			"2014 Taylor"
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"compression",
			"ti.compression",
			"c129f5f7-ace8-4cca-be47-b226f8b29f78",
			"4.0.0",
			"Lets you zip and unzip files.",
			"Morgan Example",
			"Apache License, Version 2.0",
			"Copyright (c) 2010-2016 by Appcelerator, Inc."
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"imagefactory",
			"ti.imagefactory",
			"0aab25d7-0486-40ab-94a3-ed4f9a293414",
			"4.0.0",
			"Image Factory",
			"Jordan Sample",
			"Apache License, Version 2.0",
			"Copyright (c) 2013-2017 by Appcelerator,  Inc."
		));
		try {
			Method method = Class.forName("com.exygy.showkeyboard.TiExygyShowKeyboardAndroidModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "com.exygy.showkeyboard.TiExygyShowKeyboardAndroidModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"ti_exygy_show_keyboard_android",
			"com.exygy.showkeyboard",
			"8585fe40-71c1-4644-af1a-2c86ac7540bf",
			"2.0.0",
			"Finally a reliable way to show keyboard on Android",
			"Exygy",
			"Apache 2.0",
			"Exygy 2013"
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"encrypteddatabase",
			"appcelerator.encrypteddatabase",
			"d1b3740c-ec53-45c6-8454-8748f91da6ad",
			"3.0.4",
			"Provides transparent, secure 256-bit AES encryption of SQLite database files.",
			"Morgan Example",
			"Appcelerator Commercial License",
			"Copyright (c) 2013-2019 by Axway, Inc."
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"titanium-identity",
			"ti.identity",
			"c3d987a8-8bd4-42cd-a3e4-2a75952d1ea0",
			"2.1.0",
			"titanium-identity",
			"Robin Example",
			"Specify your license",
			"Copyright (c) 2017 by Your Company"
		));
		try {
			Method method = Class.forName("com.alcoapps.imageutility.ImageutilityModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "com.alcoapps.imageutility.ImageutilityModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"imageutility",
			"com.alcoapps.imageutility",
			"e4f00f2c-8b61-4deb-87ba-7050f86aa022",
			"3.0.0",
			"My module",
			"Drew Example",
			"Specify your license",
			"Copyright (c) 2014 by Your Company"
		));
		try {
			Method method = Class.forName("com.renvalin.newrelic.NewrelicandroidModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "com.renvalin.newrelic.NewrelicandroidModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"newrelic",
			"com.renvalin.newrelic",
			"b039782c-6758-4745-a387-de72e0a87859",
			"2.0.0",
			"newrelic",
			"Jamie Example",
			"Specify your license",
			"Copyright (c) 2017 by Your Company"
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"picatsize",
			"com.skypanther.picatsize",
			"9e551de1-fd22-46d0-8266-a825ac0de882",
			"1.0.0",
			"Take a picture at the specified size.",
			"Quinn Example",
			"Apache License Version 2.0",
			"Copyright (c) 2015 by Skypanther Studios, Inc."
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"paint",
			"ti.paint",
			"de06ebe1-4ab9-44da-85e4-7409b24190eb",
			"4.0.0",
			"Provides a paint surface user interface view.",
			"Riley Example",
			"Appcelerator Commercial License",
			"Copyright (c) 2010-2017 by Axway, Inc."
		));
		try {
			// The hook class string is spelled independently of the bootstrap class registered for
			// "com.drtech.altbeacon". Both strings must name classes that exist, or startup throws
			// from the matching block.
			Method method = Class.forName("com.drtech.altbeacon.AndroidAltbeaconModuleModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "com.drtech.altbeacon.AndroidAltbeaconModuleModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"android-altbeacon-module",
			"com.drtech.altbeacon",
			"b2e5c68f-95ca-498c-9b37-db3f35e02a64",
			"3.0.0",
			"android-altbeacon-module",
			"Your Name",
			"Specify your license",
			"Copyright (c) 2015 by Your Company"
		));
		try {
			// The hook runs for the acktie barcode module, which is separate from the "ti.barcode"
			// module registered first. Each has its own id and bootstrap class.
			Method method = Class.forName("com.acktie.mobile.android.barcode.AcktiemobileandroidbarcodeModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "com.acktie.mobile.android.barcode.AcktiemobileandroidbarcodeModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"acktiemobileandroidbarcode",
			"com.acktie.mobile.android.barcode",
			"E81B578A-8E32-4DA2-9B36-90C5A9781A25",
			"3.0.0",
			"Simple to use Barcode Appcelerator module - updated to install on marshmallow and to correct camera orientation",
			"Avery Example",
			"See LICENSE file",
			"Copyright 2013 Acktie, LLC, All Rights Reserved"
		));
		try {
			Method method = Class.forName("ti.imagepicker.ImagepickerModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "ti.imagepicker.ImagepickerModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"imagepicker",
			"ti.imagepicker",
			"0e233245-8692-4e70-bcec-00f3f1bb9014",
			"3.0.1",
			"Titanium Multi-Imagepicker module lets you select multiple images from its inbuilt gallery with lots of customization options",
			"Kai Example",
			"Apache 2.0",
			"Copyright (c) 2017 by Kai Example"
		));
		try {
			// The ti.ga hook runs here, between the imagepicker and cloudmessaging hooks, in line
			// with the module order used throughout onCreate.
			Method method = Class.forName("ti.ga.TigaModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "ti.ga.TigaModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"tiga",
			"ti.ga",
			"e0babc76-21f5-4fbf-8581-ae0b00235068",
			"4.0.2",
			"tiga",
			"Your Name",
			"Specify your license",
			"Copyright (c) 2016 by Your Company"
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"titanium-firebase-core",
			"firebase.core",
			"ab3474fc-9923-4cda-a651-0dfc2ba3ad4c",
			"5.0.0",
			"titanium-firebase-core",
			"Robin Example",
			"Apache 2",
			"Copyright (c) 2017-present by Robin Example"
		));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"titanium-firebase-analytics",
			"firebase.analytics",
			"a1f48874-bd3a-4378-b623-79012aad1d20",
			"3.0.0",
			"titanium-firebase-analytics",
			"Robin Example",
			"Apache 2",
			"Copyright (c) 2017-present by Robin Example"
		));
		try {
			// The cloud messaging hook is the last one invoked. Only the guidance start remains
			// after its metadata is registered.
			Method method = Class.forName("firebase.cloudmessaging.CloudMessagingModule").getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} catch (Throwable t) {
			Log.e(TAG, "Error invoking: " + "firebase.cloudmessaging.CloudMessagingModule" + "." + "onAppCreate" + "()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo(
			"titanium-firebase-cloud-messaging",
			"firebase.cloudmessaging",
			"61e63a26-50eb-4ec9-9199-aff987a96a67",
			"2.0.2",
			"titanium-firebase-cloud-messaging",
			"Reese Example",
			"Apache 2",
			"Copyright (c) 2018-present by Reese Example"
		));

		// Called last, so the guidance SDK starts only after the runtime, every module hook and
		// all metadata are in place. Any exception it throws still escapes onCreate.
		startGuidance();
	}

	// The in-app guidance SDK, with the app id, key and server address from the manifest's meta-data.
	private void startGuidance() {
		// Filled from the application's manifest meta-data. Its keys are read below as
		// abbi.server_url, abbi.app_id and abbi.app_key.
		Bundle settings;
		try {
			// PackageManager.GET_META_DATA is what populates ApplicationInfo.metaData. Without
			// that flag the field would not carry the manifest values.
			settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package name is not expected to fail. If it does, the
			// checked exception is wrapped so onCreate aborts like the module failures above.
			throw new RuntimeException(e);
		}
		// getString returns null when the key is absent or its manifest value is not a string.
		String server = settings.getString("abbi.server_url");
		// The server address is optional. Without abbi.server_url no proxy gateway is set up and
		// ABBI.start runs with its own settings; with it, the gateway is started first.
		if (server != null) {
			AbbiApi.startProxyGateway(server);
		}
		// The app id is read with get and String.valueOf because a numeric manifest value is
		// stored as an Integer rather than a String. For example, an id of 12345 becomes the text
		// "12345". If the key is absent, String.valueOf yields the text "null". The app key is
		// read with getString and passed through even when null.
		ABBI.start(this, String.valueOf(settings.get("abbi.app_id")), settings.getString("abbi.app_key"));
	}

	/**
	 * Replaces the inherited custom-module check with a no-op, so nothing is verified against
	 * rootActivity when it calls this method.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}
}
