// Stand-in for the analytics service's tracker (com.cooladata.android.CoolaDataTracker), whose server can't be
// reached here. Tracked events wait in a queue in memory, are logged when the logger is on, and flush empties it.
package com.cooladata.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoolaDataTracker {
	public static class Event {
		public final String name;
		public final String userId;
		public final Map<String, Object> params;

		Event(String name, String userId, Map<String, Object> params) {
			this.name = name;
			this.userId = userId;
			this.params = params;
		}
	}

	/** The events tracked and not yet flushed, in order. */
	public static final List<Event> queue = new CopyOnWriteArrayList<Event>();
	private static CoolaDataTrackerOptions sOptions;

	public static void setup(Context context, CoolaDataTrackerOptions options) {
		sOptions = options;
	}

	public static void trackEvent(String eventName, Map<String, Object> params) {
		trackEvent(eventName, null, null, params);
	}

	public static void trackEvent(String eventName, String userId, String sessionId, Map<String, Object> params) {
		queue.add(new Event(eventName, userId, params));
		if (sOptions != null && sOptions.loggerEnabled)
			Log.d("CoolaData", "event " + eventName + " user " + userId + " params " + params);
	}

	public static void flush() {
		if (sOptions != null && sOptions.loggerEnabled)
			Log.d("CoolaData", "flushing " + queue.size() + " events for " + sOptions.appKey);
		queue.clear();
	}
}
