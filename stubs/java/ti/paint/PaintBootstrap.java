// Stand-in for the native bootstrap of the Titanium module ti.paint (not served): the start registers it by name.
package ti.paint;

public final class PaintBootstrap {
}
