// Stand-in for the native bootstrap of the Titanium module com.acktie.mobile.android.barcode (not served): the start registers it by name.
package com.acktie.mobile.android.barcode;

public final class AcktiemobileandroidbarcodeBootstrap {
}
