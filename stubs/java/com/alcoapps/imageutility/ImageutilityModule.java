// Stand-in for the Titanium module com.alcoapps.imageutility (not served): the start calls its onAppCreate.
package com.alcoapps.imageutility;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class ImageutilityModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(ImageutilityModule.class, app);
	}
}
