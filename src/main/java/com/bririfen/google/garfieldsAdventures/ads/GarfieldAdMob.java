/*
 * Places an AdMob banner at the bottom of a host layout and requests an ad for it. The constructor
 * stores the context and layout in static fields, so it must run before the static
 * displayBannerAds, and any later construction replaces them for every caller.
 */
package com.bririfen.google.garfieldsAdventures.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class GarfieldAdMob {

	private static Context mContext;
	private static AdView mAdView;
	private static RelativeLayout mAdLayout;
	private static RelativeLayout.LayoutParams admob_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

	public GarfieldAdMob(Context context, RelativeLayout adLayout) {
		mContext = context;
		mAdLayout = adLayout;
	}
	
	public static void displayBannerAds() {
				mAdView = new AdView(mContext);
			    mAdView.setAdUnitId("");
			    mAdView.setAdSize(AdSize.BANNER);
			    mAdView.setAdListener(new GarfieldAdListener(mContext));

			    admob_params.width = RelativeLayout.LayoutParams.FILL_PARENT;
			    admob_params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			    admob_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			    // Clearing the layout first keeps a single banner in it when this is called again.
			    mAdLayout.removeAllViews();
			    mAdLayout.addView(mAdView, admob_params);
			    mAdView.loadAd(new AdRequest.Builder().build());
	}

}
