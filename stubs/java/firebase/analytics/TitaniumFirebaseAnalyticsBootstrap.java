// Stand-in for the native bootstrap of the Titanium module firebase.analytics (not served): the start registers it by name.
package firebase.analytics;

public final class TitaniumFirebaseAnalyticsBootstrap {
}
