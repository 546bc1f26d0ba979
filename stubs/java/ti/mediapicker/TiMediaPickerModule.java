// Stand-in for the Titanium module ti.mediapicker (not served): the start calls its onAppCreate.
package ti.mediapicker;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TiMediaPickerModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(TiMediaPickerModule.class, app);
	}
}
