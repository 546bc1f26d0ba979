// Stand-in for the native bootstrap of the Titanium module com.drtech.altbeacon (not served): the start registers it by name.
package com.drtech.altbeacon;

public final class AltbeaconAndroidModuleBootstrap {
}
