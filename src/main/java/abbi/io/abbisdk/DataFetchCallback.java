/*
 * Reports a fetch result: the fetched JSON object, or a failure with no detail.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public interface DataFetchCallback {
	void onSuccess(JSONObject data);

	void onFailure();
}
