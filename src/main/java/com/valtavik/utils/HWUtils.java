/*
 * Groups static device and app helpers called from Unity, most of which reach Android through
 * UnityPlayer.currentActivity and so need a live current activity. setLastLoginInfo writes to
 * local preferences. getLastLoginToken and getLastLoginType instead query a logintoken content
 * provider in each listed package and take one cursor chosen by getCursorToLastAppProvider. Other
 * helpers read hardware figures from /proc and /sys with fixed fallbacks, resize and crop images,
 * and schedule or cancel notifications through AlarmNotificatonReceiver. Small static state (the
 * launch URL cache, battery values, the last memory-warning time) is shared between setters and
 * getters.
 */
package com.valtavik.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.valtavik.imageSelector.PhotoBarberActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HWUtils
{
	private static final String URI_AUTHORITY = "com.valtavik.provider";
	private static final String URI_PATH = "logintoken";
	/**
	 * Content URI built from this app's provider authority and the logintoken path; getUri builds
	 * the same form for other packages.
	 */
	public static final  Uri URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(URI_AUTHORITY).appendPath(URI_PATH).build();
	/**
	 * A null value means the URL has not yet been read from the intent; an empty string means
	 * there is none or it was cleared.
	 */
	private static String appLaunchUrl = null;
	/**
	 * Milliseconds of the last warning sent to Unity; starting at 0 lets the first warning
	 * through.
	 */
	private static long lastMemotyWarning = 0L;

	private static float battery = 1.0f;
	private static boolean charging = false;

	public static void setLastLoginInfo(String loginToken, String loginType)
	{
		final SharedPreferences p = UnityPlayer.currentActivity.getSharedPreferences("casino.logintoken", Context.MODE_PRIVATE);
		final Editor ed = p.edit();
		ed.putString("token", loginToken);
		ed.putString("type", loginType);
		ed.putLong("date", System.currentTimeMillis());
		// commit writes synchronously, so the values are stored when this returns.
		ed.commit();
	}

	public static String getLastLoginToken(String accountProviders[])
	{
		// Each call queries every listed provider again. The token comes from column 0 of the
		// chosen cursor; getLastLoginType reads column 1.
		Cursor cursorToLastAppProvider = getCursorToLastAppProvider(accountProviders);
		String result = null;
		if((cursorToLastAppProvider != null) && (cursorToLastAppProvider.getCount() >= 1))
		{
			cursorToLastAppProvider.moveToFirst();
			result = cursorToLastAppProvider.getString(0);
			cursorToLastAppProvider.close();
		}
		return result;
	}

	public static String getLastLoginType(String accountProviders[])
	{
		Cursor cursorToLastAppProvider = getCursorToLastAppProvider(accountProviders);
		String result = null;
		if((cursorToLastAppProvider != null) && (cursorToLastAppProvider.getCount() >= 1))
		{
			cursorToLastAppProvider.moveToFirst();
			result = cursorToLastAppProvider.getString(1);
			cursorToLastAppProvider.close();
		}
		return result;
	}
	
	/**
	 * Queries each package's logintoken provider in array order and keeps one non-empty cursor.
	 * The first one found is kept, then replaced by a later cursor with at least three columns if
	 * the kept one has fewer, or by one whose column-2 long is larger. Example: A has two columns,
	 * B three columns with 100, C three columns with 250; A is kept, then replaced by B, then by
	 * C. Returns null if no query gives rows.
	 */
	static Cursor getCursorToLastAppProvider(String accountProviders[])
	{
		Cursor result = null;
		for(final String appPackage : accountProviders)
		{
			try
			{
				Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(getUri(appPackage), null, null, null, null);
				if((cursor != null) && (cursor.getCount() > 0))
				{
					cursor.moveToFirst();
					if(result == null)
					{
						result = cursor;
						// The kept cursor has to skip the close at the end of the loop body.
						continue;
					}
					
					if((result != null) && (cursor.getColumnNames().length > 2))
					{
						if(result.getColumnNames().length < 3)
						{
							result.close();
							result = cursor;
							continue;
						}
						
						// Column 2 is compared as a long; on a tie the earlier cursor stays.
						if(cursor.getLong(2) > result.getLong(2))
						{
							result.close();
							result = cursor;
						}
					}
				}
				// Empty cursors and those not kept are closed.
				if((cursor != null) && (cursor != result))
					cursor.close();
			}
			catch(Exception ex)
			{
				// A package without the provider, or a query that throws, is logged and skipped,
				// and the remaining packages are still tried.
				Log.w("Roulettist", "Failed to find provider for " + appPackage);
				Log.e("Roulettist", ex.getMessage() + "\n" + ex.getStackTrace());
			}
		}
		return result;
	}
	
	static Uri getUri(String appPackage)
	{
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(appPackage).appendPath(URI_PATH).build();
	}
	
	public static boolean canOpenUrl(String urlLink)
	{
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink));
		// MATCH_DEFAULT_ONLY limits the matches to activities that accept the default category.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}

	public static String getAppLaunchUrl()
	{
		// The intent's data string is read only on the first call, or again after
		// setAppLaunchUrl(null); later calls return the cached value.
		if(appLaunchUrl == null)
		{
			if((UnityPlayer.currentActivity != null) && (UnityPlayer.currentActivity.getIntent() != null)
							&& (UnityPlayer.currentActivity.getIntent().getDataString() != null))
			{
				appLaunchUrl = UnityPlayer.currentActivity.getIntent().getDataString();
			}
			else
			{
				appLaunchUrl = "";
			}
		}
		return appLaunchUrl;
	}

	public static void clearAppLaunchUrl()
	{
		// Set to empty rather than null so that getAppLaunchUrl does not read the intent again.
		appLaunchUrl = "";
	}

	public static void setAppLaunchUrl(String url)
	{
		appLaunchUrl = url;
	}

	public static String getInstallUrl()
	{
		final SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences(InstallTrackingReceiver.INFO_NAME, Context.MODE_PRIVATE);
		// Returns null until InstallTrackingReceiver has stored a referrer in preferences with the
		// same name.
		return sp.getString("url", null);
	}

	public static boolean isSystemApp()
	{
		final PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		try
		{
			final ApplicationInfo ai = pm.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			// Updated system apps also count, so a preinstalled app that was later updated still
			// returns true.
			return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
		}
		catch(NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static int getBundleVersionCode()
	{
		// -1 means the version code could not be read; any exception is swallowed.
		int result = -1;
		try
		{
			final Context context = UnityPlayer.currentActivity.getApplicationContext();
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = pInfo.versionCode;
		}
		catch(Exception ex)
		{
		}
		return result;
	}

	public static boolean isGooglePlayInstalled()
	{
		boolean result = false;
		try
		{
			final Context context = UnityPlayer.currentActivity.getApplicationContext();
			// Only checks whether the Play Store package exists; NameNotFoundException leaves the
			// result false.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			result = true;
		}
		catch(NameNotFoundException ex)
		{
		}
		return result;
	}

	public static synchronized long readTotalRam()
	{
		// Falls back to 1 GiB in bytes when the file cannot be read.
		long result = 1024 * 1024 * 1024;
		try
		{
			final RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			// Expects a first line such as "MemTotal: 2048000 kB". The text after the colon is
			// trimmed, its first token 2048000 is taken, and multiplying by 1024 gives 2097152000
			// bytes.
			result = Long.parseLong(reader.readLine().split(":")[1].trim().split("\\s+")[0].trim()) * 1024;
			reader.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static long getAvailableMemory()
	{
		final ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    	final MemoryInfo memInfo = new MemoryInfo();
    	am.getMemoryInfo(memInfo);
    	return memInfo.availMem;
	}

	public static boolean isLowMemory()
	{
		final ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    	final MemoryInfo memInfo = new MemoryInfo();
    	am.getMemoryInfo(memInfo);
    	return memInfo.lowMemory;
	}
	
	public static void showLinkifyDialog(final String title, final String message, final String buttonText, final DialogInterface.OnClickListener listener)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
											{
												@SuppressWarnings("deprecation")
												@Override
												public void run()
												{
													// The message is parsed as HTML, so anchor tags
													// become links.
													AlertDialog dialog = new android.app.AlertDialog.Builder(UnityPlayer.currentActivity)
													.setTitle(title)
													.setPositiveButton(buttonText, listener)
													.setMessage(Html.fromHtml(message))
													.show();
													
													// The message view is looked up after show(), once
													// the dialog has built its views; LinkMovementMethod
													// then makes the links clickable.
													TextView textView = (TextView)dialog.findViewById(android.R.id.message);
													textView.setMovementMethod(LinkMovementMethod.getInstance());
												}
											});
		
	}
	
	public static void invokeLowMemotyWarning()
	{
		final long currentTime = System.currentTimeMillis();
		// Allows at most one warning per 60000 ms. After a warning at time t, a call at t+30 s is
		// dropped and a call after t+60 s is sent. The timestamp only moves when a message is
		// sent.
		if(currentTime - lastMemotyWarning > (1000L * 60L))
		{
			UnityPlayer.UnitySendMessage("HWUtils", "InvokeMemoryWarning", "");
			lastMemotyWarning = currentTime;
		}
	}

	public static float getBogoMips()
	{
		// This fallback is returned if the file cannot be read or has no bogomips line.
		float result = 5000.0f;
		try
		{
			final RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
			while(true)
			{
				String line = reader.readLine();
				if(line == null)
				{
					break;
				}

				// Case-insensitive, and it stops at the first match; a line such as "BogoMIPS :
				// 38.40" gives 38.4.
				if(line.toLowerCase().startsWith("bogomips"))
				{
					result = Float.parseFloat(line.split(":")[1].trim());
					break;
				}
			}
			reader.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static long getMaxCpuFreq()
	{
		// Reads only cpu0. The fallback uses the file's unit, which the kernel cpufreq files
		// report in kHz.
		long result = 1500000;
		try
		{
			final RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			result = Long.parseLong(reader.readLine());
			reader.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}


	public static SharedPreferences getSharedPreferences(String name)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void cropImage(final String path, final String saveText, final String cancelText)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent barber = new Intent(UnityPlayer.currentActivity, PhotoBarberActivity.class);
				barber.putExtra("srcpath", path);
				barber.putExtra("saveText", saveText);
				barber.putExtra("cancelText", cancelText);
				UnityPlayer.currentActivity.startActivity(barber);
			}
		});
	}

	public static boolean isImageCanBeLoaded(String path) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the header without allocating pixels. If decoding fails the
		// out dimensions are -1, so the method returns false.
		options.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		return (options.outWidth >= 0) && (options.outHeight >= 0);
	}

	public static String resizeImage(String path, int desiredWidth, int desiredHeight) throws IOException
	{
		String result = null;
		// decode image size only
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		// scale doubles while both halved sizes stay at or above the target, so the decoded image
		// is never smaller than requested. Example: 4000x3000 with a 1000x700 target halves to
		// 2000x1500, then to 1000x750, then stops because 500 < 1000, giving scale 4. Passing -1
		// for either size keeps scale 1.
		int widthTmp = options.outWidth, heightTmp = options.outHeight;
		int scale = 1;
		if(desiredWidth != -1 && desiredHeight != -1)
			while(true)
			{
				if(widthTmp / 2 < desiredWidth || heightTmp / 2 < desiredHeight)
				{
					break;
				}

				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The second pass reopens the file, because the first stream was consumed, and subsamples
		// by the computed power of two.
		opts.inSampleSize = scale;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		in = new FileInputStream(path);
		Bitmap image = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		// If the file cannot be decoded, the method writes nothing and returns null.
		if(image != null)
		{
			File tempDir = UnityPlayer.currentActivity.getDir("temp", Context.MODE_PRIVATE);

			String imageName = UnityPlayer.currentActivity.getPackageName();
			// The output name is fixed for the package, so each call overwrites the previous
			// result in the private temp directory.
			File file = new File(tempDir, imageName + ".jpg");
			FileOutputStream fOut = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			image.recycle();
			System.gc();
			result = file.getAbsolutePath();
		}
		return result;
	}
	
	public static void setBatteryStatus(float charge, boolean charging)
	{
		battery = charge;
		HWUtils.charging = charging;
	}
	
	public static float getBatteryChargeLevel()
	{
		// While charging, the method reports a full charge whatever level was stored.
		return charging ? 1.0f : battery;
	}

	public static String getLanguage()
	{
		Locale locale = Locale.getDefault();

		if(locale == null)
		{
			return "en";
		}

		// These branches rename certain language codes: iw to he, in to id, and nb to no.
		if(locale.getLanguage().equals("iw"))
		{
			return "he";
		}
		if(locale.getLanguage().equals("in"))
		{
			return "id";
		}
		if(locale.getLanguage().equals("nb"))
		{
			return "no";
		}
		if(locale.getLanguage().equals("zh"))
		{
			// Only Taiwan and mainland China get a region suffix in Android resource-qualifier
			// form, such as zh-rTW; other Chinese locales return zh.
			if(locale.getCountry().equals("TW") || locale.getCountry().equals("CN"))
			{
				return locale.getLanguage() + "-r" + locale.getCountry();
			}
			else
			{
				return locale.getLanguage();
			}
		}

		return locale.getLanguage();
	}

	public static void copyToClipboard(final String text)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
		});

	}

	public static int scheduleNotification(long secondsFromNow, String title, String text)
	{
		return scheduleNotification(secondsFromNow, title, text, null);
	}

	public static int scheduleNotification(long secondsFromNow, String title, String text, String iconName)
	{
		// The random id is used both as the PendingIntent request code and as the notificationId
		// extra. It can be negative, and callers need it to cancel.
		int notificationId = new Random().nextInt();

		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmNotificatonReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		if(iconName != null)
			intent.putExtra("icon", iconName);
		intent.putExtra("notificationId", notificationId);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent instead of creating
		// a second one.
		PendingIntent pending = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm fires at wall-clock time, here now plus secondsFromNow in ms (90 s gives
		// now + 90000). RTC does not wake a sleeping device.
		alarm.set(AlarmManager.RTC, System.currentTimeMillis() + secondsFromNow * 1000l, pending);
		return notificationId;
	}

	public static void cancelNotification(int notificationId)
	{
		try
		{
			Intent intent = new Intent(UnityPlayer.currentActivity, AlarmNotificatonReceiver.class);
			// Matching a PendingIntent ignores extras, so the same component and request code find
			// the scheduled alarm.
			PendingIntent pending = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pending);
		}
		catch(Exception ex)
		{
			Log.e("Unity", "Error cancelling notification: " + ex);
		}

		// A separate try block lets the shown notification be removed even if cancelling the alarm
		// failed.
		try
		{
			NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}
		catch(Exception ex)
		{
			Log.e("Unity", "Error cancelling existing notification: " + ex);
		}

	}

	public static boolean isAppInForeground(Context context)
	{
		if(context == null)
		{
			return false;
		}

		try
		{
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			
			// get the info from the currently running task
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			// Compares the top activity's package in the most recent task. A null context or any
			// exception, such as an empty task list, gives false.
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			String topPackage = componentInfo.getPackageName();
			String appPackage = context.getPackageName();
			return appPackage.equals(topPackage);
		}
		catch(Exception e)
		{
			Log.e("Unity", "isAppInForeground exception: " + e);
		}
		return false;
	}

	public static String getInstalledApps()
	{
		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		if(context != null)
		{
			final List< ApplicationInfo > packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			StringBuilder sb = new StringBuilder();
			for(final ApplicationInfo app : packages)
			{
				// A comma follows each name and the last comma is then removed, giving for example
				// a,b,c.
				sb.append(app.packageName).append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		
		return "";
	}
}
