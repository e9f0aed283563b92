package com.valtavik.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

/**
 * The device's identifiers, read through UnityPlayer.currentActivity. The Google advertising ID
 * comes from Play services and is missing where that is.
 */
public class UDID {
	private static AdvertisingIdClient.Info getAdInfo() {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
		} catch (Exception ex) {
			Log.d("No advertising ID: " + ex);
			return null;
		}
	}

	public static boolean isGoogleAIDAvailable() {
		return getAdInfo() != null;
	}

	public static String getGoogleAID() {
		AdvertisingIdClient.Info info = getAdInfo();
		return info == null ? null : info.getId();
	}

	public static boolean isLATEnabled() {
		AdvertisingIdClient.Info info = getAdInfo();
		return info != null && info.isLimitAdTrackingEnabled();
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Null where the device has no telephony or the app may not read it.
	 */
	public static String getDeviceId() {
		try {
			TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Empty where the MAC address is unknown.
	 */
	public static String getMacAddr() {
		try {
			WifiManager wm = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			return (info == null || info.getMacAddress() == null) ? "" : info.getMacAddress();
		} catch (Exception ex) {
			return "";
		}
	}
}
