// Stand-in for the ad network's publisher client (com.ixlalio.sdk.Publisher), whose server can't be reached here.
// It answers on the main thread after the call has returned: one banner for each asked location name, and
// the offers that it holds (empty until someone adds to them).
package com.ixlalio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.ixlalio.banner.BannerEntity;
import com.ixlalio.offers.OfferWallItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Publisher {
	/** The offers that the network holds. */
	public static final List<OfferWallItem> offers = new CopyOnWriteArrayList<OfferWallItem>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public Publisher(Context context, String appId, String secret, int version) {
	}

	protected abstract RequestQueue getRequestQueue();

	public void requestBanners(final Response<BannerEntity[]> response, String[] locationNames) {
		final BannerEntity[] banners = new BannerEntity[locationNames.length];
		for (int i = 0; i < locationNames.length; i++)
			banners[i] = new BannerEntity(locationNames[i]);
		answer(response, banners);
	}

	public void requestOffers(Response<OfferWallItem[]> response) {
		answer(response, offers.toArray(new OfferWallItem[0]));
	}

	private <T> void answer(final Response<T> response, final T result) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				response.onResponse(ResponseStatus.OK, result);
			}
		});
	}
}
