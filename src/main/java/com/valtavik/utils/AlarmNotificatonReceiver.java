package com.valtavik.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.valtavik.activities.MainActivity;

/**
 * Shows the notification that HWUtils.scheduleNotification set an alarm for, under its
 * "notificationId", so that cancelNotification can remove it. A tap opens MainActivity.
 */
public class AlarmNotificatonReceiver extends BroadcastReceiver {
	private static final String DEFAULT_ICON = "notification_icon";

	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra("notificationId", 0);
		String icon = intent.hasExtra("icon") ? intent.getStringExtra("icon") : DEFAULT_ICON;
		Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentIntent(contentIntent)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("text"))
				.setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}
}
