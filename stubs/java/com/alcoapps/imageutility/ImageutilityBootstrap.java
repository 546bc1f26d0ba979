// Stand-in for the native bootstrap of the Titanium module com.alcoapps.imageutility (not served): the start registers it by name.
package com.alcoapps.imageutility;

public final class ImageutilityBootstrap {
}
