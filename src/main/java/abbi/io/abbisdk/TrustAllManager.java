/*
 * Changes the process-wide HttpsURLConnection defaults so later HTTPS connections accept any host
 * name and certificate chain. installTrustAllSsl sets the host name check, builds a TLS context
 * around one instance of this class, then installs its socket factory.
 */
package abbi.io.abbisdk;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

	private static TrustManager[] wrappedTrustManagers;
	private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

	public static void installTrustAllSsl() {
		HttpsURLConnection.setDefaultHostnameVerifier ( new HostnameVerifier () {
			public boolean verify ( String hostname , SSLSession session ) {
				return true ;
			}
		});

		// Created on the first call and reused on later calls, so repeated installs share one
		// manager array.
		if (wrappedTrustManagers == null)
			wrappedTrustManagers = new TrustManager[] { new TrustAllManager() };

		SSLContext context = null;
		try {
			context = SSLContext.getInstance ( "TLS" );
			context.init ( null , wrappedTrustManagers , new SecureRandom() );

		}catch (Exception e) {
			AbbiLog.error(e.getMessage());
		}
		// If getInstance or init threw, the message is logged and null is passed as the default
		// factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(context != null ? context.getSocketFactory() : null);
	}

	/**
	 * The check methods return without throwing, which is how every chain passes.
	 */
	@Override	public void checkClientTrusted ( X509Certificate[] chain , String authType ) {}
	@Override public void checkServerTrusted ( X509Certificate[] chain , String authType ) {}
	/**
	 * Returns the shared empty array, so no accepted issuers are reported.
	 */
	@Override public X509Certificate[] getAcceptedIssuers () { return NO_CERTIFICATES; }

}
