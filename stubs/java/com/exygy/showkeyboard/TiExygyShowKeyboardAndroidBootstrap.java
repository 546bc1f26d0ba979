// Stand-in for the native bootstrap of the Titanium module com.exygy.showkeyboard (not served): the start registers it by name.
package com.exygy.showkeyboard;

public final class TiExygyShowKeyboardAndroidBootstrap {
}
