package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Initiation of the plugins fetch request and receiving the callbacks
 * <p>
 */
public class PluginDataSync {
	private ArrayList<DataBinding> attributes;

	/**
	 * Creates the listener for the plugin data fetch callbacks
	 */
	private DataFetchCallback createCallback() {
		return new DataFetchCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					Iterator<String> nameIterator = data.keys();

					while (nameIterator.hasNext()) {
						String key = nameIterator.next();
						if (key.equalsIgnoreCase("id")) {
							ABBI.setUserId(data.optString(key));
						} else {
							for (DataBinding b : attributes) {
								String arg = b.extractArgument();
								if (arg.toLowerCase().equals(key.toLowerCase())) {
									if(b.isPublicApp()) {
										ABBI.setUserAttribute(b.extractArgument(), data.optString(key));
									} else {
										ABBI.setPrivateUserAttribute(b.extractArgument(), data.optString(key));
									}

								}
							}
						}
					}
				} catch (Exception e) {
					AbbiLog.error(e.getMessage());
				}
			}

			@Override
			public void onFailure() {
				AbbiLog.error("WMPlugin data-fetching had failed");
			}
		};
	}

	/**
	 * Extract all the attribute names from the dataBindings to fetch from plugin
	 */
	private String[] collectAttributeNames(ArrayList<DataBinding> dataBindings) {
		ArrayList<String> names = new ArrayList<>();
		for (DataBinding b : dataBindings) {
			if (b.getDataSource() == null || b.getDataSource().equals("app_api")) {
				names.add(b.extractArgument());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Main method of this class. Initiate all the plugins from the array as well as
	 * plugin fetch callbacks
	 */
	public void runPlugins(JSONArray plugins, ArrayList<DataBinding> attributes) {
		if (attributes != null && attributes.size() > 0 &&
				plugins != null && plugins.length() > 0) {
			this.attributes = attributes;
			try {
				String[] names = collectAttributeNames(attributes);
				if (names != null && names.length != 0) { //if there is at least 1 attr to fetch
					for (int i = 0; i < plugins.length(); i++) {
						JSONObject plugin = plugins.getJSONObject(i);
						String pluginName = plugin.optString("name");
						if (pluginName != null) {
							RetryingDataFetch dataFetch = null;
							DataFetchCallback callback = createCallback();
							switch (pluginName) {
								case "sf_vars":
									dataFetch = new SalesforceUserFetch(names, callback);
									break;
								case "wd_vars":
									dataFetch = new WdVarsFetch(names, callback);
									break;
							}
							if (dataFetch != null) {
								dataFetch.start();
							}
						}
					}
				}
			} catch (Exception e) {
				AbbiLog.error(e.getMessage());
			}
		}
	}

}
