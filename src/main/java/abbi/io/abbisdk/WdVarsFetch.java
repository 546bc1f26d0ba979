package abbi.io.abbisdk;

/**
 * The "wd_vars" data plugin. The system it reads is not part of this SDK (no client library or
 * bridge for it is present), so it reports a failed fetch and the attributes stay as they are.
 */
public class WdVarsFetch extends RetryingDataFetch {

	public WdVarsFetch(String[] names, DataFetchCallback callback) {
		super(names, callback);
	}

	@Override
	protected boolean isReady() {
		return true;
	}

	@Override
	protected void fetch() {
		AbbiLog.warn("wd_vars: no source for %d attributes", names.length);
		notifyFailure();
	}
}
