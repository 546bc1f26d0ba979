/*
 * Fetches fields of the signed-in Salesforce User by calling the Salesforce Android SDK entirely
 * through reflection. isReady reports true once the SDK yields a rest client. fetch then builds a
 * SOQL SELECT of the requested names, wraps it in a query request for the SDK's API version, and
 * sends it on a new background HandlerThread. The first record of the response's "records" array
 * goes to notifySuccess; an empty result or any exception goes to notifyFailure. Each helper logs
 * and swallows its own errors and returns null or an empty string, so most failures surface as
 * exceptions caught inside fetch's background task.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Implementation of the SalesForce binding to fetch user attributes
 * <p>
 * The Salesforce SDK is reached through reflection; each call falls back to the
 * short method name used by minified builds of the SDK.
 */
public class SalesforceUserFetch extends RetryingDataFetch {
	public SalesforceUserFetch(String[] names, DataFetchCallback callback) {
		super(names, callback);
	}
	
	/**
	 * Calls RestRequest's static getRequestForQuery(version, query), retrying under the fallback
	 * name b. Returns null when both lookups fail, which later makes fetch's task throw and report
	 * failure.
	 */
	private Object createRequest(String query) {
		Object request = null;
		String version = getApiVersion();
		try {
			request = Class.forName("com.salesforce.androidsdk.rest.RestRequest").getMethod("getRequestForQuery", String.class, String.class).invoke(null, version, query);
		} catch (Exception e) {
            try {
                request = Class.forName("com.salesforce.androidsdk.rest.RestRequest").getMethod("b", String.class, String.class).invoke(null, version, query);
            } catch (Exception salesforceException) {
                AbbiLog.error(salesforceException.getMessage());
            }
		}
		return request;
	}
	
	/**
	 * Example: names {"Email", "id", "", "Title"} with user id U1 give "SELECT ID, Email, Title
	 * FROM User WHERE id='U1'".
	 */
	private String buildQuery(String[] names) {
		StringBuilder namesString = new StringBuilder("SELECT ID");
		for (String s : names) {
			// Empty names are skipped, and "id" in any case is dropped because ID is always the
			// first selected column.
			if (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("id")) {
				namesString.append(", ").append(s);
			}
		}
		// Limits the query to the current user returned by getUserId, written as a quoted string
		// literal.
		namesString.append(" FROM User WHERE id='").append(getUserId()).append("'");

		return namesString.toString();
	}
	
	/**
	 * Reads the version string from ApiVersionStrings, passing the current activity as the
	 * Context. Tries getVersionNumber, then a, and yields an empty string if both fail.
	 */
	private String getApiVersion(){
		String version;
		try {
            version = (String) Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings").getMethod("getVersionNumber", Context.class).invoke(null, AppInspector.getInstance().getCurrentActivity());
        } catch (Exception e) {
		    AbbiLog.error(e.getMessage());
		    try {
                version = (String) Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings").getMethod("a", Context.class).invoke(null, AppInspector.getInstance().getCurrentActivity());
            } catch (Exception salesforceException) {
                version = "";
		        AbbiLog.error(salesforceException.getMessage());
            }
        }
		return version;
	}
	
	/**
	 * Walks SalesforceSDKManager, then its client manager, then peekRestClient with fallback d. If
	 * the SDK is absent, sdkManager is null, so getClass throws; the exception is logged and null
	 * is returned.
	 */
	private Object getRestClient() {
		Object restClient = null;
		try {
			Object sdkManager = getSdkManager();
            Object clientManager = sdkManager.getClass().getMethod("getClientManager").invoke(sdkManager);
            try {
                restClient = clientManager.getClass().getMethod("peekRestClient").invoke(clientManager);
            } catch (Exception noSuchMethodError) {
                restClient = clientManager.getClass().getMethod("d").invoke(clientManager);
            }
		} catch (Exception e) {
			AbbiLog.error(e.getMessage());
        }
		return restClient;
	}
	
	/**
	 * Follows the same pattern through the user account manager: the current user (fallback c),
	 * then that user's id (fallback v). Any failure along the way returns null.
	 */
	private String getUserId() {
		String userId = null;
		try {
			Object sdkManager = getSdkManager();
            Object userAccountManager = sdkManager.getClass().getMethod("getUserAccountManager").invoke(sdkManager);
            Object user;
            try {
                user = userAccountManager.getClass().getMethod("getCurrentUser").invoke(userAccountManager);
            } catch (Exception noSuchMethodError) {
                user = userAccountManager.getClass().getMethod("c").invoke(userAccountManager);
            }
            try {
                userId = (String) user.getClass().getMethod("getUserId").invoke(user);
            } catch (Exception noSuchMethodError) {
                userId = (String) user.getClass().getMethod("v").invoke(user);
            }
		} catch (Exception e) {
			AbbiLog.error(e.getMessage());
		}
		return userId;
	}

	/**
	 * Invokes the static getInstance on SalesforceSDKManager, and returns null when the class is
	 * missing or the call fails.
	 */
	private Object getSdkManager() {
        Object sdkManager = null;
        try {
            sdkManager = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager").getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return sdkManager;
    }

	/**
	 * Ready only when getRestClient returns non-null; it already catches its own errors, so the
	 * try here is a second guard.
	 */
	@Override
	protected boolean isReady() {
		boolean ready = false;
		Object restClient = null;
		try {
		    restClient = getRestClient();
        } catch (Exception e) {
		    AbbiLog.error(e.getMessage());
        }
		if (restClient != null) {
			ready = true;
		}
		return ready;
	}

	@Override
	public void fetch() {
		// The query, and with it the getUserId lookup, is built on the calling thread before the
		// work moves to the background.
		final String query = buildQuery(names);

		// The synchronous send runs on the looper of a newly started HandlerThread rather than on
		// the caller's thread.
		HandlerThread handlerThread = new HandlerThread("HandlerThread");
		handlerThread.start();

		Looper looper = handlerThread.getLooper();
		final Handler handler = new Handler(looper);

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Object request = createRequest(query);
					Object restClient = getRestClient();
					Method sendSyncMethod;
					Object response;

                    try {
                        // getMethod matches parameter types exactly, so the lookup uses the
                        // request's runtime class; the fallback name is b.
                        sendSyncMethod = restClient.getClass().getMethod("sendSync", request.getClass());
                    } catch (Exception e) {
                        sendSyncMethod =  restClient.getClass().getMethod("b", request.getClass());
                    }

                    response = sendSyncMethod.invoke(restClient, request);

                    JSONObject json;

                    try {
                        // Parses the response body with asJSONObject, falling back to d.
                        json = (JSONObject) response.getClass().getMethod("asJSONObject").invoke(response);
                    } catch (Exception e) {
                        json = (JSONObject) response.getClass().getMethod("d").invoke(response);
                    }
					// Only the first record is forwarded; a missing or empty records array counts
					// as failure.
					JSONArray data = json.optJSONArray("records");

					if (data != null && data.length() > 0) {
						JSONObject result = data.getJSONObject(0);
						notifySuccess(result);
					} else {
						notifyFailure();
					}
				} catch (Exception e) {
					// Any error, including a null request or client from the helpers, ends in
					// notifyFailure, so the callback still gets an answer.
					AbbiLog.error(e.getMessage());
					notifyFailure();
				}
			}
		});
	}
}
