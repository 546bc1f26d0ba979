// Stand-in for the Titanium module ti.ga (not served): the start calls its onAppCreate.
package ti.ga;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TigaModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(TigaModule.class, app);
	}
}
