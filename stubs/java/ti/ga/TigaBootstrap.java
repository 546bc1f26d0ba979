// Stand-in for the native bootstrap of the Titanium module ti.ga (not served): the start registers it by name.
package ti.ga;

public final class TigaBootstrap {
}
