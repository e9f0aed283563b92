package com.valtavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.valtavik.activities.MainActivity;
import com.valtavik.service.BillingManager;
import com.valtavik.service.GCMManager;
import com.valtavik.utils.HWUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays Android and Unity's host. It launches MainActivity on a device with
 * Play services and the stand-in store, then makes the game's start-up calls and prints what came back.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "StandInStore"), new StandInStore(app));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity started: " + (UnityPlayer.currentActivity == activity));

		new BillingManager().initialize();
		GCMManager.register("1234");
		HWUtils.setLastLoginInfo("token-42", "facebook");
		System.out.println("getLastLoginToken: " + HWUtils.getLastLoginToken(new String[]{"com.valtavik.providers.pokeristxs"}));
		System.out.println("getLanguage: " + HWUtils.getLanguage());
		System.out.println("getAppLaunchUrl: \"" + HWUtils.getAppLaunchUrl() + "\"");

		for (int i = 0; i < 50 && UnityPlayer.messages.size() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		for (String[] m : UnityPlayer.messages)
			System.out.println("Unity received " + m[0] + "." + m[1] + "(" + m[2] + ")");
	}
}
