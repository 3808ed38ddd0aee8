package com.tapjoy;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tapjoy Connect SDK (an ad service, not rebuilt here). It keeps the display ad
 * settings the game gives it, answers each ad request with a view of the asked size that shows one
 * solid shape in place of the ad's art, and records (and logs under the tag <code>Tapjoy</code>)
 * what it was asked to show.
 */
public class TapjoyConnect {
	private static final TapjoyConnect instance = new TapjoyConnect();

	private boolean displayAdAutoRefresh = false;
	private String displayAdSize = "320x50";
	private boolean fullScreenAdFetched = false;
	private final List<String> shown = new ArrayList<String>();

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
		displayAdAutoRefresh = enable;
	}

	public boolean isDisplayAdAutoRefresh() {
		return displayAdAutoRefresh;
	}

	/**
	 * @param size the size in density-independent pixels, as "<width>x<height>"
	 */
	public void setDisplayAdSize(String size) {
		displayAdSize = size;
	}

	public String getDisplayAdSize() {
		return displayAdSize;
	}

	/**
	 * Always answers with the view, never getDisplayAdResponseFailed; real Tapjoy fetches the ad
	 * and can fail.
	 */
	public void getDisplayAd(Activity activity, TapjoyDisplayAdNotifier notifier) {
		String[] size = displayAdSize.split("x");
		float density = activity.getResources().getDisplayMetrics().density;
		int width = Math.round(Integer.parseInt(size[0]) * density);
		int height = Math.round(Integer.parseInt(size[1]) * density);
		GradientDrawable art = new GradientDrawable();
		art.setColor(Color.rgb(0x2E, 0x7D, 0xD7));
		art.setSize(width, height);
		ImageView ad = new ImageView(activity);
		ad.setImageDrawable(art);
		ad.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		shown.add("displayAd " + displayAdSize);
		Log.i("Tapjoy", "shown: displayAd " + displayAdSize + (displayAdAutoRefresh ? ", auto-refresh" : ""));
		notifier.getDisplayAdResponse(ad);
	}

	/**
	 * Fetches a full-screen ad; {@link #showFullScreenAd()} shows it.
	 */
	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
		fullScreenAdFetched = true;
		notifier.getFullScreenAdResponse();
	}

	public void showFullScreenAd() {
		if (fullScreenAdFetched) {
			fullScreenAdFetched = false;
			shown.add("fullScreenAd");
			Log.i("Tapjoy", "shown: fullScreenAd");
		}
	}

	/**
	 * Real Tapjoy opens its offer wall; this only records it.
	 */
	public void showOffers() {
		shown.add("offers");
		Log.i("Tapjoy", "shown: offers");
	}

	/**
	 * @return what the game asked to show, in order
	 */
	public List<String> getShown() {
		return shown;
	}
}
