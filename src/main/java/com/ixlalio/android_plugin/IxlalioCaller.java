/*
 * Requests banners and offer-wall items through one shared Publisher and shows or stores the
 * replies. getIxlalio must run first; until it has created the Publisher, both request methods
 * build their reply handler and send nothing. Banner replies are matched to the caller's Locations
 * by name, and each match is laid over the Activity's content as a positioned view. Offer replies
 * are left in static fields, with a volatile flag that marks the reply as handled.
 */
package com.ixlalio.android_plugin;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ixlalio.banner.Banner;
import com.ixlalio.banner.BannerEntity;
import com.ixlalio.banner.CloseListener;
import com.ixlalio.offers.OfferWallItem;
import com.ixlalio.sdk.Publisher;
import com.ixlalio.sdk.Response;
import com.ixlalio.sdk.ResponseStatus;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class IxlalioCaller{
	/**
	 * Created by the first getIxlalio call and shared after that; askForBanners and getOffers
	 * check it for null before sending.
	 */
	private static Publisher sIxlalio = null;
	/**
	 * Set to true only after sResponse is written, so a reader that sees true through this
	 * volatile field also sees that array.
	 */
	public static volatile boolean isResponse = false;
	public static OfferWallItem[] sResponse;

	/**
	 * Only the first call builds the Publisher; later calls return it and ignore their arguments.
	 */
	public static Publisher getIxlalio(final Activity context,final String appId,final String secret){
		if(sIxlalio == null){
			sIxlalio = new Publisher(context.getApplicationContext(), appId, secret, 2){

				@Override
				protected RequestQueue getRequestQueue() {
					// Each call to this override builds a new Volley queue on the application
					// context.
					return Volley.newRequestQueue(context.getApplicationContext());
				}
			};
		}
		return sIxlalio;
	}


	/**
	 * Does nothing until getIxlalio has created the Publisher. The location names are sent in
	 * the same order as the given array.
	 */
	public static void askForBanners(final Activity context,final Location[] locations) {
		int len = locations.length;
		String[] loc = new String[len];
		for(int i=0;i<len;i++){
			loc[i] = locations[i].mLocation;
		}

		Response<BannerEntity[]> response = new Response<BannerEntity[]>() {
			@Override
			public void onResponse(ResponseStatus responseStatus, BannerEntity[] requestObject) {
				if (responseStatus == ResponseStatus.OK) {
					if (requestObject.length == 0) {
						Log.w("Ixlalio", "Empty banner list.");
					} else {
						drawAllBanners(context,locations,requestObject);
					}
				} else {
					Log.e("Ixlalio", "error occurred");
				}
			}
		};
		if(sIxlalio != null){
			sIxlalio.requestBanners(response, loc);
		}
	}

	public static void getOffers() {
		sResponse = null;
		isResponse = false;

		Response<OfferWallItem[]> response = new Response<OfferWallItem[]>() {
			@Override
			public void onResponse(ResponseStatus responseStatus, OfferWallItem[] requestObject) {
				if (responseStatus == ResponseStatus.OK) {
					if(requestObject.length>0){
						sResponse = requestObject;
						isResponse = true;
						return;
					}else{
						Log.w("Ixlalio", "Empty offers list.");
					}

				} else {
					Log.e("Ixlalio", "error occurred. responseStatus = "+responseStatus);
				}
				// Reached on an error or an empty list, so a handled reply never leaves sResponse
				// null; null together with isResponse false means the reply is still pending.
				sResponse = new OfferWallItem[0];
				isResponse = true;
			}
		};
		if(sIxlalio != null){
			sIxlalio.requestOffers(response);
		}
	}

	/**
	 * Each entity is drawn at the first Location whose name equals its location name, and entities
	 * with no matching name are skipped. Example: with locations top and bottom and entities for
	 * bottom and side, one banner is drawn at bottom and nothing is drawn for side.
	 */
	private static void drawAllBanners(Activity activity,Location[] locations,BannerEntity[] bannerEntities){
		Location toDraw = null;
		for (BannerEntity bannerEntity : bannerEntities) {
			for( Location loc: locations){
				if(loc.mLocation.equals(bannerEntity.getLocationName())){
					toDraw = loc;
					break;
				}
			}

			if(toDraw != null){
				drawBanner(activity,toDraw,bannerEntity);
			}
			// Reset so that an entity with no match doesn't reuse the previous entity's Location.
			toDraw = null;
		}
	}

	private static void drawBanner(Activity activity,Location location,BannerEntity bannerEntity){
		// A length of 0 becomes MATCH_PARENT. The margins place the banner from the top-left
		// corner.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(location.mXlen==0?FrameLayout.LayoutParams.MATCH_PARENT:location.mXlen,location.mYlen==0?FrameLayout.LayoutParams.MATCH_PARENT:location.mYlen); 
		param.gravity = Gravity.TOP|Gravity.LEFT;
		param.leftMargin = location.mXpos;
		param.topMargin = location.mYpos;
		Banner banner = new Banner(activity,bannerEntity);
		banner.setCloseListener(new CloseListener() {
			@Override
			public void onCloseBanner(final Banner banner) {
				// The banner is removed one second after it is closed, without holding the calling
				// thread for that second.
				banner.postDelayed(new Runnable() {
					@Override
					public void run() {
						((FrameLayout)banner.getParent()).removeView(banner);
					}
				}, 1000);
			}
		});
		// addContentView adds the banner above the existing content instead of replacing it.
		activity.addContentView(banner, param);
	}
}
