// Stand-in for the native bootstrap of the Titanium module ti.imagepicker (not served): the start registers it by name.
package ti.imagepicker;

public final class ImagepickerBootstrap {
}
