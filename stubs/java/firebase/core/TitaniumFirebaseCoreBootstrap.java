// Stand-in for the native bootstrap of the Titanium module firebase.core (not served): the start registers it by name.
package firebase.core;

public final class TitaniumFirebaseCoreBootstrap {
}
