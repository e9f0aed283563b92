/*
 * Handles incoming GCM broadcasts. Only plain data messages with a non-empty payload are acted on,
 * and the send-error and deleted types are only logged. When there is no Unity activity or the app
 * is not in the foreground, the payload becomes a system notification; tapping it opens
 * MainActivity with the payload as JSON in the "notificationData" extra. Otherwise the same JSON
 * goes straight to GCMManager.invokeNotification. The payload keys subtitle, smallIcon, largeIcon,
 * tickerText, vibrate, sound and notificationId shape the notification.
 */
package com.valtavik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valtavik.activities.MainActivity;
import com.valtavik.utils.HWUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "Unity";
	private static final String DEFAULT_ICON = "notification_icon";
	public static final int NOTIFICATION_ID = 101;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		// A broadcast without extras throws on this call, while an empty payload is silently
		// ignored.
		if (!extras.isEmpty()) {
			if (messageType == null)
				Log.e(TAG, "[GCM] Got empty message type");
			else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				Log.e(TAG, "[GCM] Got send error");
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				Log.e(TAG, "[GCM] Got message deleted");
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				if (UnityPlayer.currentActivity == null || !HWUtils.isAppInForeground(context))
				{
					Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
					notificationIntent.putExtra("notificationData", jsonize(extras));
				    // FLAG_CANCEL_CURRENT with request code 0 cancels the pending intent of any
				    // earlier notification from this path. Only the newest one delivers its
				    // payload.
				    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// The title comes from the app_name string resource. The small icon is a
					// drawable looked up by name, either smallIcon or notification_icon.
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setContentIntent(contentIntent)
							.setContentTitle(context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())))
							.setContentText(extras.containsKey("subtitle") ? extras.getString("subtitle") : "")
							.setSmallIcon(context.getResources().getIdentifier(extras.containsKey("smallIcon") ? extras.getString("smallIcon") : DEFAULT_ICON, "drawable", context.getPackageName()))
							.setWhen(System.currentTimeMillis());

					if (extras.containsKey("tickerText"))
						mBuilder.setTicker(extras.getString("tickerText"));

					if (extras.containsKey("largeIcon"))
						mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(extras.getString("largeIcon"), "drawable", context.getPackageName())));
					
					// A bit mask of Notification defaults. For example, vibrate "false" with sound
					// absent gives String.valueOf(null), which is "null", so the mask holds only
					// DEFAULT_SOUND.
					int defaults = 0;
					
					// Vibration and sound are on unless the payload sets them false. Push data
					// carries them as strings.
					if (!"false".equals(String.valueOf(extras.get("vibrate"))))
						defaults |= Notification.DEFAULT_VIBRATE;
					
					if (!"false".equals(String.valueOf(extras.get("sound"))))
					{
						defaults |= Notification.DEFAULT_SOUND;
						
						try {
							// The explicit sound tries the notification default first, then the
							// alarm tone, then the ringtone. It stays unset if all three are null.
							Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
							if (soundUri == null)
								soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		
							if (soundUri == null)
								soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
							if (soundUri != null)
								mBuilder.setSound(soundUri);
						} catch (Exception ex) {
							Log.e(TAG, "Exception in sound manager: " + ex.toString());
						}
					}
					
					// The mask is applied in one call after both checks have added their bits.
					mBuilder.setDefaults(defaults);
					
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Push data carries the id as a string. The default id is 101, and a repeated id
					// replaces the shown notification instead of adding another.
					int notificationId = NOTIFICATION_ID;
					try {
						notificationId = Integer.parseInt(String.valueOf(extras.get("notificationId")));
					} catch (NumberFormatException ex) {
						// A missing or non-numeric id keeps the default.
					}
					
					mNotificationManager.notify(notificationId, mBuilder.build());
				}
				else {
					// In the foreground no notification is shown, and the payload goes only to
					// GCMManager.
					GCMManager.invokeNotification(jsonize(extras));
				}
			}
		}
	}
	
	/**
	 * Copies every extra into a map and serialises it with JSONObject. For example, extras
	 * subtitle="Hi" and sound="false" become {"subtitle":"Hi","sound":"false"}. Any exception is
	 * logged and returns "{}", so callers always get a JSON object string.
	 */
	private String jsonize(Bundle bundle)
	{
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			for (String key : bundle.keySet())
				map.put(key, bundle.get(key));
			JSONObject jo = new JSONObject(map);
			return jo.toString();
		} catch (Exception ex) {
			Log.i(TAG, "Error creating JSON" + ex.getMessage());
			return "{}";
		}
	}
}
