// Stand-in for the native bootstrap of the Titanium module hyperloop (not served): the start registers it by name.
package hyperloop;

public final class HyperloopBootstrap {
}
