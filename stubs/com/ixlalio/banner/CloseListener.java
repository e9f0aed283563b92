// Stand-in for the ad network's banner close callback (com.ixlalio.banner.CloseListener).
package com.ixlalio.banner;

public interface CloseListener {
	void onCloseBanner(Banner banner);
}
