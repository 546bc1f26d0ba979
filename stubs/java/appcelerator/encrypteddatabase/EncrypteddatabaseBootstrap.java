// Stand-in for the native bootstrap of the Titanium module appcelerator.encrypteddatabase (not served): the start registers it by name.
package appcelerator.encrypteddatabase;

public final class EncrypteddatabaseBootstrap {
}
