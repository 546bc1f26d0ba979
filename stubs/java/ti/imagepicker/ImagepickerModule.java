// Stand-in for the Titanium module ti.imagepicker (not served): the start calls its onAppCreate.
package ti.imagepicker;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class ImagepickerModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(ImagepickerModule.class, app);
	}
}
