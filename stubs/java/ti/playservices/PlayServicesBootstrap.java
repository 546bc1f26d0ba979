// Stand-in for the native bootstrap of the Titanium module ti.playservices (not served): the start registers it by name.
package ti.playservices;

public final class PlayServicesBootstrap {
}
