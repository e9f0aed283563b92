/*
 * Tests the app's push handling under Robolectric. GCMManager.register reports its outcome to the
 * game as messages. A RECEIVE broadcast is either posted as a notification or passed straight to
 * the game, depending on which activity tops the running tasks. Idling the main looper lets posted
 * work and broadcasts finish before the asserts run. message, await, installPackage and app are
 * inherited from UnityTestBase.
 */
package com.valtavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valtavik.UnityTestBase;
import com.valtavik.activities.MainActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends UnityTestBase {
	@Test
	public void registersWithPlayServices() throws Exception {
		// Without the Play services package, register must send neither a success nor a fail
		// message, even after the main looper has run.
		GCMManager.register("1234");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no Play services, no message", message("InvokeRegisterSuccess"));
		assertNull(message("InvokeRegisterFail"));
		installPackage("com.google.android.gms");
		GCMManager.register("1234");
		// Once Play services is installed, the same sender id yields a non-empty success payload,
		// while an empty sender id yields the fail message instead.
		assertTrue(await("InvokeRegisterSuccess").length() > 0);
		GCMManager.register("");
		assertNotNull(await("InvokeRegisterFail"));
	}

	/**
	 * notificationId "7" is what lets the test fetch the notification by id 7. bonus is the value
	 * expected back from checkForNotification.
	 */
	private static Intent push() {
		// Push data arrives as string extras.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.valtavik").putExtra("subtitle", "Your bonus is ready")
				.putExtra("notificationId", "7").putExtra("vibrate", "false").putExtra("bonus", "100");
	}

	@Test
	public void showsANotificationWhileTheGameIsInTheBackground() throws Exception {
		// With no task list set, the game does not count as in front, so the push must become
		// notification 7. Its title is the app name, its text is the subtitle, and its defaults
		// are DEFAULT_SOUND alone.
		app.sendBroadcast(push());
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals(app.getString(app.getResources().getIdentifier("app_name", "string", "com.valtavik")), shadowOf(notification).getContentTitle());
		assertEquals("Your bonus is ready", shadowOf(notification).getContentText());
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		// A tap is simulated by launching MainActivity with the notification's saved intent. The
		// push data then waits for checkForNotification, which hands it out once and returns an
		// empty array on the next call, with no InvokeNotification message sent.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, tapped).setup();
		String[] pending = GCMManager.checkForNotification();
		assertEquals(1, pending.length);
		assertEquals("100", new JSONObject(pending[0]).getString("bonus"));
		assertEquals(0, GCMManager.checkForNotification().length);
		assertNull(message("InvokeNotification"));
	}

	@Test
	public void handsThePushToTheGameInFront() throws Exception {
		// A fake running task topped by MainActivity makes the game count as foreground. The push
		// must then reach the game as an InvokeNotification JSON message carrying the push extras,
		// and no notification may be posted.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		app.sendBroadcast(push());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your bonus is ready", new JSONObject(message("InvokeNotification")).getString("subtitle"));
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
