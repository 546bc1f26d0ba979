// Stand-in for the Titanium SDK's TiApplication (the SDK is not served): an Application that keeps
// what the generated start hands it, so the start's work can be read back.
package org.appcelerator.titanium;

import android.app.Application;

public abstract class TiApplication extends Application {

	protected ITiAppInfo appInfo;
	private boolean appInfoPosted;
	private boolean createPosted;

	public ITiAppInfo getAppInfo() {
		return appInfo;
	}

	public void postAppInfo() {
		appInfoPosted = appInfo != null;
	}

	public void postOnCreate() {
		createPosted = true;
	}

	public boolean isAppInfoPosted() {
		return appInfoPosted;
	}

	public boolean isCreatePosted() {
		return createPosted;
	}

	public abstract void verifyCustomModules(TiRootActivity rootActivity);
}
