// Stand-in for the native bootstrap of the Titanium module ti.imagefactory (not served): the start registers it by name.
package ti.imagefactory;

public final class ImageFactoryBootstrap {
}
