// Stand-in for the Titanium module com.acktie.mobile.android.barcode (not served): the start calls its onAppCreate.
package com.acktie.mobile.android.barcode;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class AcktiemobileandroidbarcodeModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(AcktiemobileandroidbarcodeModule.class, app);
	}
}
