// Stand-in for the native bootstrap of the Titanium module ti.compression (not served): the start registers it by name.
package ti.compression;

public final class CompressionBootstrap {
}
