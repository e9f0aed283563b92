package com.valtavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.valtavik.activities.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as the game's activity and reads what Unity received. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
	protected Application app;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void launch() {
		UnityPlayer.messages.clear();
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	protected void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The payload of the last message to method, or null. */
	protected static String message(String method) {
		String result = null;
		for (String[] m : UnityPlayer.messages)
			if (m[1].equals(method))
				result = m[2];
		return result;
	}

	/** Runs the main looper, while background work goes on, until done (five seconds at most). */
	protected static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The payload of method once it has reached Unity, or null after five seconds. */
	protected static String await(final String method) throws InterruptedException {
		runUntil(() -> message(method) != null);
		return message(method);
	}
}
