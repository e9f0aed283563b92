/*
 * Relays push registration and notification payloads between Android and the Unity object named
 * GoogleCloudMessagingManager. register moves to the UI thread and stops if checkPlayServices
 * reports that Google Play services is not usable; otherwise it passes the sender id to
 * GCMRegistrationTask. The invoke methods forward strings to Unity through UnitySendMessage.
 * saveNotification and checkForNotification share one string set in the current activity's private
 * preferences: saved payloads build up there until a check returns them all and deletes the key.
 */
package com.valtavik.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

public class GCMManager
{
	/**
	 * getPreferences is scoped to the activity, so saves and checks only see each other's data
	 * when both run under the same current activity.
	 */
	private static final String PREF_KEY_PENDING = "PendingNotifications";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;

	public static void register(final String senderId)
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
													{
														@Override
														public void run()
														{
															if(checkPlayServices())
															{
																new GCMRegistrationTask(UnityPlayer.currentActivity).execute(senderId);
															}
														}
													});
	}

	static void invokeRegisterSuccess(String token)
	{
		UnityPlayer.UnitySendMessage("GoogleCloudMessagingManager", "InvokeRegisterSuccess", token);
	}

	static void invokeRegisterFail(String errorMessage)
	{
		UnityPlayer.UnitySendMessage("GoogleCloudMessagingManager", "InvokeRegisterFail", errorMessage);
	}

	static boolean checkPlayServices()
	{
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		// Any result other than SUCCESS returns false. The recoverable-error test only chooses the
		// log level and message; no resolution dialog is shown.
		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				Log.e("Unity", "There is no Google PLay services on this device.");
			}
			else
			{
				Log.i("Unity", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public static void saveNotification(String data)
	{
		final SharedPreferences prefs = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		// copy the stored set; the instance returned by getStringSet must not be modified
		final Set<String> restored = new HashSet<String>(prefs.getStringSet(PREF_KEY_PENDING, new HashSet<String>()));
		// Because the data is a set, saving the same payload twice keeps one copy.
		restored.add(data);
		prefs.edit().putStringSet(PREF_KEY_PENDING, restored).apply();
	}

	public static String[] checkForNotification()
	{
		final SharedPreferences prefs = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		final Set<String> result = prefs.getStringSet(PREF_KEY_PENDING, new HashSet<String>());
		// The stored set has no defined order, so payloads can come back in any order. With
		// nothing saved, the default empty set gives a zero-length array.
		final String resultList[] = new String[result.size()];
		result.toArray(resultList);
		// Removing the key after reading means each payload is returned once; apply writes
		// asynchronously.
		prefs.edit().remove(PREF_KEY_PENDING).apply();
		return resultList;
	}

	public static void invokeNotification(String data)
	{
		UnityPlayer.UnitySendMessage("GoogleCloudMessagingManager", "InvokeNotification", data);
	}
}
