// Stand-in for the Titanium SDK's KrollModule (the SDK is not served): keeps the registered module infos
// by id, and the application each module's onAppCreate was handed.
package org.appcelerator.kroll;

import java.util.LinkedHashMap;
import java.util.Map;

import org.appcelerator.titanium.TiApplication;

public class KrollModule {

	private static final Map<String, KrollModuleInfo> customModuleInfoList = new LinkedHashMap<>();
	private static final Map<Class<?>, TiApplication> createdModules = new LinkedHashMap<>();

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfoList.put(info.id, info);
	}

	public static Map<String, KrollModuleInfo> getCustomModuleInfoList() {
		return customModuleInfoList;
	}

	protected static void appCreated(Class<? extends KrollModule> module, TiApplication app) {
		createdModules.put(module, app);
	}

	public static Map<Class<?>, TiApplication> getCreatedModules() {
		return createdModules;
	}
}
