package galnofen.android.bannerad;

import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told how a banner ad started by an application event goes.
 */
public interface BannerAdCallback extends GalnofenCallback {

	/**
	 * Set the banner's size on the event here.
	 */
	void onBannerAdInit(BannerAdEvent bannerAdEvent);

	void onBannerAdLoad(BannerAdEvent bannerAdEvent, BannerAdResponse bannerAdResponse);

	void onBannerAdFail(BannerAdEvent bannerAdEvent, BannerAdException error);

	void onBannerAdDismiss(BannerAdEvent bannerAdEvent);
}
