package com.renvalin.core;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

// The app's description, which Titanium's build generates from tiapp.xml in a real app.
public final class CoreAppInfo implements ITiAppInfo {

	private final String id;

	public CoreAppInfo(TiApplication app) {
		id = app.getPackageName();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return "Core";
	}

	public String getVersion() {
		return "1.0.0";
	}

	public String getDeployType() {
		return "production";
	}
}
