// Stand-in for the Titanium module com.drtech.altbeacon (not served): the start calls its onAppCreate.
package com.drtech.altbeacon;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class AndroidAltbeaconModuleModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(AndroidAltbeaconModuleModule.class, app);
	}
}
