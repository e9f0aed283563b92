/*
 * Handles the install-referrer broadcast. It saves the referrer extra under "url" in the
 * preferences named by INFO_NAME, where HWUtils.getInstallUrl reads it. It then passes the same
 * intent to the Google Analytics campaign receiver, the InMobi tracker receiver and MATManager.
 */
package com.valtavik.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;

public final class InstallTrackingReceiver extends BroadcastReceiver
{
	static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	static final String CAMPAIGN_KEY = "referrer";

	public static String INFO_NAME = "casino.utminfo";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String urlParameters = intent.getStringExtra(CAMPAIGN_KEY);
		Log.d("Install params", String.valueOf(urlParameters));

		SharedPreferences sharedPreferences = context.getSharedPreferences(INFO_NAME, Context.MODE_PRIVATE);
		Editor ed = sharedPreferences.edit();
		// If the extra is missing, null is stored, which SharedPreferences treats as removing the
		// key.
		ed.putString("url", urlParameters);
		ed.commit();

		new CampaignTrackingReceiver().onReceive(context, intent);
		new IMAdTrackerReceiver().onReceive(context, intent);
		MATManager.getInstance().receiveInstall(context, intent);
	}
}
