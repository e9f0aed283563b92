// Stand-in for the ad network's banner view (com.ixlalio.banner.Banner): a plain view that shows its banner's
// location name; a tap on it closes it, calling the close listener.
package com.ixlalio.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Banner extends TextView {
	private CloseListener mCloseListener;

	public Banner(Context context, BannerEntity entity) {
		super(context);
		setText(entity.getLocationName());
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x1E, 0x4F, 0x91));
		setTextColor(Color.WHITE);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCloseListener != null)
					mCloseListener.onCloseBanner(Banner.this);
			}
		});
	}

	public void setCloseListener(CloseListener listener) {
		mCloseListener = listener;
	}
}
