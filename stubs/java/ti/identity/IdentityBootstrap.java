// Stand-in for the native bootstrap of the Titanium module ti.identity (not served): the start registers it by name.
package ti.identity;

public final class IdentityBootstrap {
}
