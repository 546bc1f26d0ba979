// Stand-in for the native bootstrap of the Titanium module ti.mediapicker (not served): the start registers it by name.
package ti.mediapicker;

public final class TiMediaPickerBootstrap {
}
