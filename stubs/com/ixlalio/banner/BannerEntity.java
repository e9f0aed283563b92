// Stand-in for the ad network's banner data (com.ixlalio.banner.BannerEntity).
package com.ixlalio.banner;

public class BannerEntity {
	private final String mLocationName;

	public BannerEntity(String locationName) {
		mLocationName = locationName;
	}

	public String getLocationName() {
		return mLocationName;
	}
}
