// Stand-in for the native bootstrap of the Titanium module ti.map (not served): the start registers it by name.
package ti.map;

public final class MapBootstrap {
}
