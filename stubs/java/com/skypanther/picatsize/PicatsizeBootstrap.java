// Stand-in for the native bootstrap of the Titanium module com.skypanther.picatsize (not served): the start registers it by name.
package com.skypanther.picatsize;

public final class PicatsizeBootstrap {
}
