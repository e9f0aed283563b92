/*
 * Wraps the MobileAppTracker SDK in a lazily created singleton that records sessions, levels,
 * achievements and purchases. init must run first: it initialises the SDK, picks device
 * identifiers from UDID and stores the instance that every measuring method uses. receiveInstall
 * does not depend on init; it hands install broadcasts to the SDK's Tracker receiver.
 */
package com.valtavik.utils;

import android.content.Context;
import android.content.Intent;

import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.mobileapptracker.Tracker;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class MATManager
{
	private static MATManager mInstance = null;
	private MobileAppTracker matInstance;

	public static MATManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new MATManager();
		}
		return mInstance;
	}

	public void init(String advertiserId, String sharedSecret)
	{
		MobileAppTracker.init(UnityPlayer.currentActivity.getApplicationContext(), advertiserId, sharedSecret);
		matInstance = MobileAppTracker.getInstance();
		// The Google advertising id and its limit-ad-tracking flag are used when available;
		// otherwise the Android id is used.
		if(UDID.isGoogleAIDAvailable())
		{
			matInstance.setGoogleAdvertisingId(UDID.getGoogleAID(), UDID.isLATEnabled());
		}
		else
		{
			matInstance.setAndroidId(UDID.getAndroidId());
		}
		matInstance.setDeviceId(UDID.getDeviceId());
		if((UDID.getMacAddr() != null) && (!UDID.getMacAddr().isEmpty()))
		{
			matInstance.setMacAddress(UDID.getMacAddr());
		}
	}

	public void didBecomeActive()
	{
		matInstance.setReferralSources(UnityPlayer.currentActivity);
		matInstance.measureSession();
	}

	public void levelAchieved(final String accountId, final int level)
	{
		matInstance.setUserId(accountId);
		// Locale.US keeps the number in ASCII digits, so level 12 gives level_achieved_12.
		matInstance.measureAction(String.format(Locale.US, "level_achieved_%d", level));
	}

	public void achievement(final String account, final String achievementId)
	{
		matInstance.setUserId(account);
		matInstance.measureAction(String.format("achievement_%s", achievementId));
	}

	public void purchase(final String accountId, final String productId, final double realAmount, final String receiptData)
	{
		// Records one unit of the product; the fourth argument is 70% of the paid amount, so 10.0
		// gives 7.0. The event revenue is taken from item.revenue and reported in USD.
		MATEventItem item = new MATEventItem(productId, 1, realAmount, 0.7*realAmount);
		ArrayList< MATEventItem > items = new ArrayList< MATEventItem >();
		items.add(item);

		matInstance.setUserId(accountId);
		matInstance.measureAction("purchase", items, item.revenue, "USD", receiptData);
	}

	public void receiveInstall(Context context, Intent intent)
	{
		new Tracker().onReceive(context, intent);
	}
}
