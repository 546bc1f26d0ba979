// Stand-in for the CommonJS source provider of the Titanium module ti.playservices (not served): the start registers it by name.
package ti.playservices;

public final class CommonJsSourceProvider {
}
