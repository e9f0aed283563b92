// Stand-in for the InMobi ad tracker's install referrer receiver
// (com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver): it logs the referrer.
package com.inmobi.commons.analytics.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IMAdTrackerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("IMAdTracker", "install referrer " + intent.getStringExtra("referrer"));
	}
}
