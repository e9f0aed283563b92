// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the Unity engine provides at run time.
// It keeps the game's current activity and records each message sent to the game's C# side, in order.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;

	/** What the game's C# side received: one {gameObject, method, message} entry per message. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
		messages.add(new String[]{gameObject, method, message});
	}
}
