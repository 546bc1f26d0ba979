// Stand-in for the Titanium module com.renvalin.newrelic (not served): the start calls its onAppCreate.
package com.renvalin.newrelic;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class NewrelicandroidModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(NewrelicandroidModule.class, app);
	}
}
