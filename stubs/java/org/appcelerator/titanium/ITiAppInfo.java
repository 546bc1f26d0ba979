// Stand-in for the Titanium SDK's ITiAppInfo (the SDK is not served): what the app's generated info tells.
package org.appcelerator.titanium;

public interface ITiAppInfo {
	String getId();
	String getName();
	String getVersion();
	String getDeployType();
}
