// Stand-in for the native bootstrap of the Titanium module com.renvalin.newrelic (not served): the start registers it by name.
package com.renvalin.newrelic;

public final class NewrelicandroidBootstrap {
}
