// Stand-in for the Titanium module com.exygy.showkeyboard (not served): the start calls its onAppCreate.
package com.exygy.showkeyboard;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TiExygyShowKeyboardAndroidModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(TiExygyShowKeyboardAndroidModule.class, app);
	}
}
