// Stand-in for the Titanium module com.mirasense.scanditsdk (not served): the start calls its onAppCreate.
package com.mirasense.scanditsdk;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class ScanditsdkModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(ScanditsdkModule.class, app);
	}
}
