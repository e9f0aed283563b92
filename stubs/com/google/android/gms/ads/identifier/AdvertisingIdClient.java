// Stand-in for Google Play services' advertising ID client (com.google.android.gms.ads.identifier.AdvertisingIdClient).
// Where Play services is installed, the device's advertising ID is a random id made once and kept, with the
// user's limit-ad-tracking choice (off unless set), in Play services' preferences; elsewhere it throws IOException.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
			throw new IOException("Google Play services not available");
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.adid", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).commit();
		}
		return new Info(id, prefs.getBoolean("limit_ad_tracking", false));
	}
}
