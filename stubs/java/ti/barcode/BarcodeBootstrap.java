// Stand-in for the native bootstrap of the Titanium module ti.barcode (not served): the start registers it by name.
package ti.barcode;

public final class BarcodeBootstrap {
}
