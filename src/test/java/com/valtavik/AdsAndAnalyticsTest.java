package com.valtavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cooladata.android.CoolaDataTracker;
import com.ixlalio.android_plugin.IxlalioCaller;
import com.ixlalio.android_plugin.Location;
import com.ixlalio.banner.Banner;
import com.ixlalio.offers.OfferWallItem;
import com.ixlalio.sdk.Publisher;
import com.mobileapptracker.MobileAppTracker;
import com.valtavik.service.CoolaDataTrackerManager;
import com.valtavik.utils.MATManager;

import java.time.Duration;

import org.junit.Test;

public class AdsAndAnalyticsTest extends UnityTestBase {
	@Test
	public void drawsABannerPerLocationAndClosesItOnATap() {
		IxlalioCaller.getIxlalio(activity, "app", "secret");
		IxlalioCaller.askForBanners(activity, new Location[]{new Location("top", 10, 20, 300, 50), new Location("lobby", 0, 400, 0, 60)});
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		Banner top = (Banner) content.getChildAt(0);
		Banner lobby = (Banner) content.getChildAt(1);
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) top.getLayoutParams();
		assertEquals("top", top.getText().toString());
		assertEquals(10, at.leftMargin);
		assertEquals(20, at.topMargin);
		assertEquals(300, at.width);
		assertEquals(50, at.height);
		at = (FrameLayout.LayoutParams) lobby.getLayoutParams();
		assertEquals(400, at.topMargin);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, at.width);

		top.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(top.getParent());
		assertEquals(content, lobby.getParent());
	}

	@Test
	public void fetchesTheOfferWall() {
		IxlalioCaller.getIxlalio(activity, "app", "secret");
		Publisher.offers.add(new OfferWallItem());
		Publisher.offers.add(new OfferWallItem());
		IxlalioCaller.getOffers();
		assertFalse(IxlalioCaller.isResponse);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IxlalioCaller.isResponse);
		assertEquals(2, IxlalioCaller.sResponse.length);

		Publisher.offers.clear();
		IxlalioCaller.getOffers();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IxlalioCaller.isResponse);
		assertEquals(0, IxlalioCaller.sResponse.length);
	}

	@Test
	public void tracksEventsWithTheirParams() {
		CoolaDataTrackerManager tracker = new CoolaDataTrackerManager();
		tracker.setup("app-key", true);
		tracker.trackEvent("spin", "{\"bet\":5,\"table\":{\"id\":2}}");
		tracker.trackEvent("win", "user-1", "{\"chips\":\"100\"}");
		tracker.trackEvent("broken", "not json");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, CoolaDataTracker.queue.size());
		assertEquals(5, CoolaDataTracker.queue.get(0).params.get("bet"));
		assertEquals("user-1", CoolaDataTracker.queue.get(1).userId);
		assertEquals("100", CoolaDataTracker.queue.get(1).params.get("chips"));
		assertNull(CoolaDataTracker.queue.get(2).params);
		tracker.flush();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CoolaDataTracker.queue.isEmpty());
	}

	@Test
	public void measuresAttribution() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MATManager mat = MATManager.getInstance();
		mat.init("advertiser", "secret");
		MobileAppTracker tracker = MobileAppTracker.getInstance();
		assertNull("no Play services: the Android ID stands in", tracker.googleAdvertisingId);
		assertEquals("a1b2c3", tracker.androidId);
		mat.didBecomeActive();
		mat.levelAchieved("acc-9", 12);
		mat.purchase("acc-9", "gold", 10.0, "receipt");
		MobileAppTracker.Measurement level = tracker.measured.get(1);
		assertEquals("level_achieved_12", level.action);
		MobileAppTracker.Measurement purchase = tracker.measured.get(2);
		assertEquals("purchase", purchase.action);
		assertEquals(7.0, purchase.revenue, 0.0001);
		assertEquals("USD", purchase.currency);
		assertEquals("acc-9", purchase.userId);

		installPackage("com.google.android.gms");
		mat.init("advertiser", "secret");
		assertEquals(36, MobileAppTracker.getInstance().googleAdvertisingId.length());
		assertNull(MobileAppTracker.getInstance().androidId);
	}
}
