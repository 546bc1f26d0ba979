// Stand-in for the native bootstrap of the Titanium module firebase.cloudmessaging (not served): the start registers it by name.
package firebase.cloudmessaging;

public final class CloudMessagingBootstrap {
}
