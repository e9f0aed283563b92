/*
 * Checks the HWUtils device helpers against Robolectric shadows, covering shared login data
 * through content providers, the install referrer, alarm-driven local notifications, locale and
 * package queries, the launch URL from activity intents, dialogs and clipboard, low-memory
 * warnings and battery level. Each test drives the app through a broadcast, an intent or an
 * activity call. Where that work is posted, the test idles the main looper, then reads the result
 * back through HWUtils or the shadows. activity, controller, app and installPackage are inherited
 * from UnityTestBase.
 */
package com.valtavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.valtavik.UnityTestBase;
import com.valtavik.activities.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class HWUtilsTest extends UnityTestBase {
	/**
	 * Authority of the app's own login provider, which is passed to the login lookups alongside
	 * other authorities.
	 */
	private static final String PROVIDER = "com.valtavik.providers.pokeristxs";

	/** Another of the maker's apps, whose login is newer. */
	public static class NewerApp extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Always answers one row dated Long.MAX_VALUE, so its login is expected to win over the
		 * one the app stores, whichever order the authorities are passed in.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[]{"token", "type", "date"});
			c.addRow(new Object[]{"newer-token", "google", Long.MAX_VALUE});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void mainActivityIsTheGameActivity() {
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void sharesTheLastLogin() {
		// One authority has no provider behind it. Before any login is set, the lookup must give
		// null rather than fail.
		String[] providers = {PROVIDER, "com.unknown.app"};
		assertNull(HWUtils.getLastLoginToken(providers));
		HWUtils.setLastLoginInfo("token-1", "facebook");
		assertEquals("token-1", HWUtils.getLastLoginToken(providers));
		assertEquals("facebook", HWUtils.getLastLoginType(providers));
		// The app's provider must answer null for a logintoken path that has an extra segment.
		assertNull(app.getContentResolver().query(Uri.parse("content://" + PROVIDER + "/logintoken/x"), null, null, null, null));

		// Registers NewerApp under a second authority. Its row must win for both token and type,
		// with the authorities passed in either order.
		Robolectric.buildContentProvider(NewerApp.class).create("com.valtavik.other");
		assertEquals("newer-token", HWUtils.getLastLoginToken(new String[]{PROVIDER, "com.valtavik.other"}));
		assertEquals("google", HWUtils.getLastLoginType(new String[]{"com.valtavik.other", PROVIDER}));
	}

	@Test
	public void storesTheInstallReferrer() {
		// The referrer broadcast is delivered only once the main looper idles, after which
		// getInstallUrl returns the raw referrer string.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.valtavik").putExtra("referrer", "utm_source=ads"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=ads", HWUtils.getInstallUrl());
	}

	@Test
	public void schedulesAndCancelsALocalNotification() throws Exception {
		long before = System.currentTimeMillis();
		// The delay is in seconds. 3600 must put the alarm 3600000 ms after some moment between
		// the test's start and the check, a window that allows for the clock moving during the
		// call.
		int id = HWUtils.scheduleNotification(3600, "Free chips", "Come back for them");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= before + 3600000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3600000L);

		// Sending the alarm's PendingIntent by hand stands in for the alarm going off. The
		// notification then appears under the id that scheduleNotification returned, and it opens
		// MainActivity.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(id);
		assertEquals("Free chips", shadowOf(shown).getContentTitle());
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// Cancelling must drop both the pending alarm and the notification already shown.
		HWUtils.cancelNotification(id);
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(id));
	}

	@Test
	public void tellsDeviceFacts() {
		// Each row holds language, country and expected code. The old codes iw, in and nb map to
		// he, id and no. Taiwan Chinese gives zh-rTW, while Hong Kong Chinese falls back to plain
		// zh.
		for (String[] c : new String[][]{{"iw", "", "he"}, {"in", "", "id"}, {"nb", "", "no"}, {"zh", "TW", "zh-rTW"}, {"zh", "HK", "zh"}}) {
			Locale.setDefault(new Locale(c[0], c[1]));
			assertEquals(c[2], HWUtils.getLanguage());
		}
		// The default locale is process-wide, so it is reset to keep later checks from running
		// under the last one set in the loop.
		Locale.setDefault(Locale.US);

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.browser";
		browser.activityInfo.name = "Browser";
		// Registering a resolver for this view intent is what makes canOpenUrl true. A scheme that
		// nothing handles gives false.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertTrue(HWUtils.canOpenUrl("https://example.org/"));
		assertFalse(HWUtils.canOpenUrl("nothing://here"));

		installPackage("com.android.vending");
		assertTrue(HWUtils.isGooglePlayInstalled());
		// getInstalledApps is comma-separated, and wrapping it in commas makes the check match
		// only a whole package name. The app's own package must also be listed, with version code
		// 1 and not marked as a system app.
		assertTrue(("," + HWUtils.getInstalledApps() + ",").contains(",com.android.vending,"));
		assertTrue(HWUtils.getInstalledApps().contains("com.valtavik"));
		assertEquals(1, HWUtils.getBundleVersionCode());
		assertFalse(HWUtils.isSystemApp());
	}

	@Test
	public void followsTheLaunchUrl() {
		// Clears any launch URL left over, so the value read comes from this launch intent. After
		// clearAppLaunchUrl the getter gives an empty string, and a new intent on the running
		// activity sets it again.
		HWUtils.setAppLaunchUrl(null);
		ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("casino://table/7"))).setup();
		assertEquals("casino://table/7", HWUtils.getAppLaunchUrl());
		HWUtils.clearAppLaunchUrl();
		assertEquals("", HWUtils.getAppLaunchUrl());
		launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("casino://table/8")));
		assertEquals("casino://table/8", HWUtils.getAppLaunchUrl());
	}

	@Test
	public void showsALinkDialogAndCopiesText() {
		// Dialog and clipboard work are both checked only after the main looper idles. The HTML
		// must render as plain text, with links handled by LinkMovementMethod.
		HWUtils.showLinkifyDialog("News", "See <a href=\"https://example.org/\">our site</a>", "OK", null);
		HWUtils.copyToClipboard("invite-code");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(dialog).getTitle());
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals("See our site", message.getText().toString());
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals("invite-code", ((android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void warnsOfLowMemoryOncePerMinute() {
		// Two low-memory calls in a row must produce exactly one InvokeMemoryWarning.
		controller.get().onLowMemory();
		controller.get().onLowMemory();
		int warnings = 0;
		for (String[] m : UnityPlayer.messages)
			if (m[1].equals("InvokeMemoryWarning"))
				warnings++;
		assertEquals(1, warnings);
	}

	@Test
	public void readsTheBattery() {
		// Level 50 over scale 100 while discharging must read 0.5. With the status changed to
		// charging and the same level, the reading is expected to be 1.0.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		app.sendBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.5f, HWUtils.getBatteryChargeLevel(), 0.001f);
		// putExtra changes this same intent, so the second broadcast keeps its level and scale and
		// differs only in status.
		app.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.0f, HWUtils.getBatteryChargeLevel(), 0.001f);
	}
}
