// Stand-in for the native bootstrap of the Titanium module com.mirasense.scanditsdk (not served): the start registers it by name.
package com.mirasense.scanditsdk;

public final class ScanditsdkBootstrap {
}
