package galnofen.android.bannerad;

import android.view.View;

/**
 * The loaded banner ad, a view for the application to place.
 */
public class BannerAdResponse {
	private final View bannerAdView;

	public BannerAdResponse(View bannerAdView) {
		this.bannerAdView = bannerAdView;
	}

	public View getBannerAdView() {
		return bannerAdView;
	}
}
