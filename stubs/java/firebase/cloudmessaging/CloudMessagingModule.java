// Stand-in for the Titanium module firebase.cloudmessaging (not served): the start calls its onAppCreate.
package firebase.cloudmessaging;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class CloudMessagingModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		appCreated(CloudMessagingModule.class, app);
	}
}
