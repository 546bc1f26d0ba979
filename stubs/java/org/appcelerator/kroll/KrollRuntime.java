// Stand-in for the Titanium SDK's KrollRuntime (the SDK is not served): keeps the one runtime the app starts.
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime {

	private static KrollRuntime instance;
	private Context context;

	/**
	 * This stub only stores the context and the instance, while the SDK's init also starts the
	 * runtime's own thread.
	 */
	public static void init(Context context, KrollRuntime runtime) {
		runtime.context = context;
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}
}
