// Stand-in for the analytics service's options (com.cooladata.android.CoolaDataTrackerOptions).
package com.cooladata.android;

public class CoolaDataTrackerOptions {
	final String appKey;
	final String endpoint;
	final boolean loggerEnabled;

	public CoolaDataTrackerOptions(String appKey, String endpoint, boolean loggerEnabled) {
		this.appKey = appKey;
		this.endpoint = endpoint;
		this.loggerEnabled = loggerEnabled;
	}
}
