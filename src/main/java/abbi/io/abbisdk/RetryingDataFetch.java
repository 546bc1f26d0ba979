/*
 * Checks the subclass's isReady once a second on the main thread, then calls fetch once ready.
 * After 120 retries it reports failure to the callback instead.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * <p>
 * Helper class, attempt to get attribute binding with retries
 * <p>
 */
public abstract class RetryingDataFetch {
	private int retryCount = 0;
	private int maxRetries = 120;//120 seconds
	protected String[] names;
	protected DataFetchCallback callback;

	public RetryingDataFetch(String[] names, DataFetchCallback callback) {
		this.names = names;
		this.callback = callback;
	}

	public void start() {
		if (isReady()) {
			fetch();
		} else {
			if (retryCount < maxRetries) {
				// Each retry posts start again, so a source that never becomes ready fails after
				// about 120 seconds.
				retryCount++;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						start();
					}
				}, 1000);
			} else {
				notifyFailure();
			}
		}
	}

	protected abstract boolean isReady();

	protected abstract void fetch();

	protected void notifyFailure() {
		if (callback != null) {
			callback.onFailure();
		}
	}

	protected void notifySuccess(JSONObject data) {
		// A null result is dropped without calling either callback method.
		if (callback != null && data != null) {
			callback.onSuccess(data);
		}
	}
}
