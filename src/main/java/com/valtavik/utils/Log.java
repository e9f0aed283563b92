package com.valtavik.utils;

/**
 * Writes to android.util.Log under the tag that the plug-in uses for the game.
 */
public class Log {
	private static final String TAG = "Unity";

	public static void d(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}
}
