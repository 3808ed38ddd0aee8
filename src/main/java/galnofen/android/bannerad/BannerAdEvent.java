package galnofen.android.bannerad;

import android.app.Activity;

/**
 * The application event a banner ad answers, and the size the application wants for it.
 */
public class BannerAdEvent {
	private final String event;
	private final Activity activity;
	private BannerSize bannerSize;

	public BannerAdEvent(String event, Activity activity) {
		this.event = event;
		this.activity = activity;
	}

	public String getEvent() {
		return event;
	}

	public Activity getActivity() {
		return activity;
	}

	public BannerSize getBannerSize() {
		return bannerSize;
	}

	public void setBannerSize(BannerSize bannerSize) {
		this.bannerSize = bannerSize;
	}
}
