package com.valtavik.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.valtavik.service.GCMManager;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.PermissionManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. It saves the payload of a tapped push notification for
 * GCMManager.checkForNotification, passes a new launch URL, low memory, battery changes and
 * permission answers on to the plug-in.
 */
public class MainActivity extends UnityPlayerActivity {
	private final PermissionManager mPermissionManager = new PermissionManager(this);

	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			if (level >= 0 && scale > 0)
				HWUtils.setBatteryStatus(level / (float) scale,
						status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		saveNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		saveNotification(intent);
		if (intent.getDataString() != null)
			HWUtils.setAppLaunchUrl(intent.getDataString());
	}

	private void saveNotification(Intent intent) {
		String data = intent == null ? null : intent.getStringExtra("notificationData");
		if (data != null)
			GCMManager.saveNotification(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBatteryReceiver);
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		HWUtils.invokeLowMemotyWarning();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mPermissionManager.onRequestPermissionsResult(requestCode);
	}

	public PermissionManager getPermissionManager() {
		return mPermissionManager;
	}
}
