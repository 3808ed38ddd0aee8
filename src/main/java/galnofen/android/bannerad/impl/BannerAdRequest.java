/*
 * Runs one banner load against the BannerAdCallback from the callback center. load asks the
 * application for a size, builds a web view with this request's random id, and registers the
 * request on the channel of that id, so the web view's ready or fail report reaches it. Either
 * outcome removes that registration and passes the result to the application. load creates a
 * WebView, so it belongs on the main thread.
 */
package galnofen.android.bannerad.impl;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import galnofen.android.GalnofenException;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.ui.GalnofenContentViewCallback;
import galnofen.android.core.ui.GalnofenWebViewConfiguration;
import galnofen.android.plugins.webview.WebViewHandler;
import galnofen.android.util.Logger;

/**
 * One banner ad being loaded: the application is asked for the banner's size, the banner's page
 * is loaded by GET in a web view of that size, which is handed to the application once loaded.
 */
public class BannerAdRequest implements GalnofenContentViewCallback {
	private static final Logger log = new Logger(BannerAdRequest.class);

	/**
	 * Random for each request; it names the callback channel the web view reports to, so banners
	 * loading at the same time do not get each other's results.
	 */
	private final String bannerId = UUID.randomUUID().toString();
	private final BannerAdEvent bannerAdEvent;
	private final GalnofenWebViewConfiguration galnofenWebViewConfiguration;
	private final CallbackCenter callbackCenter;
	private final MethodHandlerRegistry methodHandlerRegistry;
	private final BannerAdCallback callback;
	private WebView webView;

	public BannerAdRequest(BannerAdEvent bannerAdEvent, GalnofenWebViewConfiguration galnofenWebViewConfiguration,
			CallbackCenter callbackCenter, MethodHandlerRegistry methodHandlerRegistry) {
		this.bannerAdEvent = bannerAdEvent;
		this.galnofenWebViewConfiguration = galnofenWebViewConfiguration;
		this.callbackCenter = callbackCenter;
		this.methodHandlerRegistry = methodHandlerRegistry;
		callback = callbackCenter.getCallback(BannerAdCallback.class);
	}

	public void load() {
		// The application sets the size on the event during this call, and it is read right after.
		callback.onBannerAdInit(bannerAdEvent);
		BannerSize bannerSize = bannerAdEvent.getBannerSize();
		if (bannerSize == null) {
			// With no size set, the request fails before any web view is made, through the same
			// path as a load failure.
			onContentViewFail(new BannerAdException("No banner size was set"));
			return;
		}
		Activity activity = bannerAdEvent.getActivity();
		float density = activity.getResources().getDisplayMetrics().density;
		webView = WebViewHandler.newWebView(activity, bannerId, galnofenWebViewConfiguration, methodHandlerRegistry,
				new WeakReference<CallbackCenter>(callbackCenter));
		// Converts dp to pixels: 320x50 at density 2.0 gives 640x100, and at density 1.5 gives
		// 480x75.
		webView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(bannerSize.getWidth() * density),
				Math.round(bannerSize.getHeight() * density)));
		// Registered before loading starts, so the result cannot arrive before this listener is in
		// place.
		callbackCenter.addCallback(this, callbackCenter.getChannel(bannerId));
		webView.loadUrl(galnofenWebViewConfiguration.getUrlWithExtraParams(), galnofenWebViewConfiguration.getHttpHeaderInterpolated());
	}

	@Override
	public void onContentViewReady() {
		// Takes itself off its channel, so a later report from the same web view is not delivered
		// to this request again.
		callbackCenter.removeCallback(this, bannerId);
		log.d("banner of " + bannerAdEvent.getEvent() + " loaded");
		callback.onBannerAdLoad(bannerAdEvent, new BannerAdResponse(webView));
	}

	@Override
	public void onContentViewFail(GalnofenException e) {
		callbackCenter.removeCallback(this, bannerId);
		log.d("banner of " + bannerAdEvent.getEvent() + " failed: " + e);
		// Wraps other exceptions, so the callback always gets a BannerAdException.
		callback.onBannerAdFail(bannerAdEvent, e instanceof BannerAdException ? (BannerAdException) e : new BannerAdException(e));
	}
}
