// Stand-in for the attribution service's tracker (com.mobileapptracker.MobileAppTracker), whose server can't be
// reached here. It keeps each measured session and action with the user id and revenue that it was measured for.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileAppTracker {
	public static class Measurement {
		public final String action;
		public final String userId;
		public final double revenue;
		public final String currency;

		Measurement(String action, String userId, double revenue, String currency) {
			this.action = action;
			this.userId = userId;
			this.revenue = revenue;
			this.currency = currency;
		}
	}

	private static MobileAppTracker sInstance;

	/** Every session and action measured, in order. */
	public final List<Measurement> measured = new CopyOnWriteArrayList<Measurement>();
	public String googleAdvertisingId;
	public boolean limitAdTracking;
	public String androidId;
	public String deviceId;
	public String macAddress;
	public String referralSource;
	private String mUserId;

	/**
	 * The advertiser id and conversion key are ignored here, unlike the real tracker, which uses
	 * them to attribute measurements.
	 */
	public static void init(Context context, String advertiserId, String conversionKey) {
		sInstance = new MobileAppTracker();
	}

	public static MobileAppTracker getInstance() {
		return sInstance;
	}

	public void setGoogleAdvertisingId(String id, boolean isLATEnabled) {
		googleAdvertisingId = id;
		limitAdTracking = isLATEnabled;
	}

	public void setAndroidId(String id) {
		androidId = id;
	}

	public void setDeviceId(String id) {
		deviceId = id;
	}

	public void setMacAddress(String mac) {
		macAddress = mac;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setReferralSources(Activity activity) {
		referralSource = activity.getCallingPackage();
	}

	public void measureSession() {
		measured.add(new Measurement("session", mUserId, 0, null));
	}

	public void measureAction(String action) {
		measured.add(new Measurement(action, mUserId, 0, null));
	}

	/**
	 * The items and receipt are dropped here, whereas the real tracker sends them with the event.
	 */
	public void measureAction(String action, List<MATEventItem> items, double revenue, String currency, String receipt) {
		measured.add(new Measurement(action, mUserId, revenue, currency));
	}
}
