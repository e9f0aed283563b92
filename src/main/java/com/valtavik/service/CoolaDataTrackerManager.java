/*
 * Passes setup, event tracking and flush calls from Unity to the CoolaDataTracker library, posting
 * each call to the UI thread of the current Unity activity. Event parameters arrive as a JSON
 * object string and are turned into a map of its top-level keys before they are tracked.
 */
package com.valtavik.service;

import com.valtavik.utils.Log;
import com.cooladata.android.CoolaDataTracker;
import com.cooladata.android.CoolaDataTrackerOptions;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CoolaDataTrackerManager {
	
	public void setup(final String _AppKey, final boolean _LoggerEnabled)
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Log.d("xxx [CoolaDataTrackerManager] setup with appKey = " + _AppKey + "; LoggerEnabled=" + _LoggerEnabled);
				// The options take the app key, a null second argument and the logger flag.
				CoolaDataTracker.setup(UnityPlayer.currentActivity, new CoolaDataTrackerOptions(_AppKey, null, _LoggerEnabled));
			}});
	}
	
	public void trackEvent(final String _EventName, final String _ParamsJson)
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Log.d("xxx [CoolaDataTrackerManager] trackeEvent, _EventName = " + _EventName + "; ParamsJson=" + _ParamsJson);
				CoolaDataTracker.trackEvent(_EventName, GetParams(_ParamsJson));
			}});
	}

	public void trackEvent(final String _EventName, final String _UserId, final String _ParamsJson)
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Log.d("xxx [CoolaDataTrackerManager] trackEvent, _EventName = " + _EventName + "; ParamsJson=" + _ParamsJson + "; UserId=" + _UserId);
				// Unlike the two-argument overload, this one passes the user ID along with a null
				// third argument.
				CoolaDataTracker.trackEvent(_EventName, _UserId, null, GetParams(_ParamsJson));
			}});
	}

	public void flush()
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Log.d("xxx [CoolaDataTrackerManager] flush");
				CoolaDataTracker.flush();
			}});
	}
	
	/**
	 * Copies each top-level key of the JSON object into the map. Nested objects and arrays stay as
	 * JSONObject or JSONArray values. For example, {"level":3,"mode":"x"} becomes level=3 and
	 * mode="x". Input that fails to parse is logged and yields null rather than an empty map, and
	 * that null is then passed to trackEvent.
	 */
	private Map<String, Object> GetParams(String _Json)
	{
		Map<String, Object> hashmap = new HashMap<String, Object>();
		try {
			JSONObject jObject = new JSONObject(_Json);
			Iterator<String> keys = jObject.keys();

			while(keys.hasNext()){
			    String key = keys.next();           
			    hashmap.put(key, jObject.get(key));
			}

			return hashmap;
		} catch (Exception e) {
			Log.d("xxx exception occured while parring params: " + e.getMessage());
			return null;
		}
	}
}
