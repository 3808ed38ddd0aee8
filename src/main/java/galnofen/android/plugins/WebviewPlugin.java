/*
 * Turns an application event into a takeover: onEvent looks up the event's settings, then either
 * loads a banner ad or drives a takeover through its wrapping callback, an API handler when
 * needed, and a WebViewHandler. init must run before onEvent, since onEvent hands the
 * DownloadManager that init creates to each WebViewHandler. getValues supplies the ApiHeader's
 * JSON as the values the settings interpolate, and TakeoverApiHandler routes API answers to the
 * channel named by the payload's takeoverId param.
 */
package galnofen.android.plugins;

import android.app.Activity;

import java.util.Map;
import java.util.UUID;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.impl.BannerAdRequest;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.ui.GalnofenWebViewConfiguration;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.plugins.webview.WebViewHandler;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.TakeoverRequestCallback;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that shows the takeovers of application events, as the <code>takeovers</code> of the
 * settings give them by event name (see {@link GalnofenWebViewConfiguration}): a page loaded in a
 * web view or in the external browser, or the web or image view an API method of the Galnofen
 * server describes. A takeover with <code>banner</code> true is a banner ad instead.
 */
@Plugin(preload = true, version = "1.0")
public class WebviewPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, AppEventCallback {
	private static final Logger log = new Logger(WebviewPlugin.class);

	/**
	 * Created once in init and shared by every takeover's WebViewHandler.
	 */
	private DownloadManager downloadManager;

	@Override
	public void init() {
		downloadManager = new DownloadManager(getGalnofenContext().getContext(), getGalnofenServices().getCallbackCenter());
	}

	@Override
	public void onEvent(String key, Map<String, String> params, Activity activity) {
		CallbackCenter callbackCenter = getGalnofenServices().getCallbackCenter();
		JSONObject takeovers = getGalnofenContext().getSettings().optJSONObject("takeovers");
		// Missing takeovers or no entry for this key leave both settings and configuration null.
		JSONObject settings = takeovers == null ? null : takeovers.optJSONObject(key);
		GalnofenWebViewConfiguration configuration = settings == null ? null : new GalnofenWebViewConfiguration(settings, getValues());
		// The banner check runs before any takeover callback is made, so a banner event reports no
		// takeover start or fail; with banner true the settings exist, so configuration is
		// non-null here.
		if (settings != null && settings.optBoolean("banner", false)) {
			new BannerAdRequest(new BannerAdEvent(key, activity), configuration, callbackCenter,
					getGalnofenServices().getMethodHandlerRegistry()).load();
			return;
		}

		// A random id per event gives each takeover its own callback channel, keeping the API
		// answers of concurrent takeovers apart.
		String takeoverId = UUID.randomUUID().toString();
		// The event's params become its cargo; null params stay null rather than an empty object.
		TakeoverEvent takeoverEvent = new TakeoverEvent(key, params == null ? null : new JSONObject(params), activity);
		// Wrapping the application's callback makes the request end reach it once, whether the
		// takeover fails or is dismissed.
		TakeoverCallback callback = new TakeoverRequestCallback(callbackCenter.getCallback(TakeoverCallback.class));
		callback.onTakeoverRequestStart(takeoverEvent);
		// Start is already reported, so for an unknown key the application sees start, fail, then
		// end.
		if (configuration == null) {
			callback.onTakeoverFail(takeoverEvent, new TakeoverException("No takeover for event " + key));
			return;
		}
		// An API takeover needs a handler for its method; one is registered only when the registry
		// has none, so the first event using a method installs it and later ones reuse it.
		if (configuration.shouldUseApiMethod()
				&& getGalnofenServices().getApiHandlerRegistry().getApiHandler(configuration.getMethod()) == null) {
			getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new TakeoverApiHandler(configuration.getMethod()));
		}
		// The channel is fetched under takeoverId, the same id TakeoverApiHandler later reads from
		// the API payload to find this takeover's callback.
		TakeoverRequest takeoverRequest = new TakeoverRequest(takeoverId, callbackCenter.getChannel(takeoverId), callback,
				takeoverEvent, new TakeoverResponse(callback, takeoverEvent));
		new WebViewHandler(takeoverRequest, configuration, callbackCenter, getGalnofenServices().getApiManager(),
				getGalnofenServices().getMethodHandlerRegistry(), downloadManager).load();
	}

	/**
	 * @return the values the settings' <code>{name}</code>s stand for
	 */
	private JSONObject getValues() {
		try {
			// On a JSON failure the values are empty, so each {name} in the settings stays as
			// written.
			return new ApiHeader(getGalnofenContext()).toJson();
		} catch (JSONException e) {
			log.e(e);
			return new JSONObject();
		}
	}

	/**
	 * Told the answer of the API method that gives a takeover's content.
	 */
	public interface WebViewApiHandlerCallback extends GalnofenCallback {

		void onApiResponse(Api api, ApiPayload apiPayload);

		void onApiFailed(Api api, ApiPayload apiPayload);
	}

	/**
	 * Hands the answers of a takeover API method to the {@link WebViewApiHandlerCallback} of the
	 * takeover's channel.
	 */
	private class TakeoverApiHandler extends BaseApiHandler {
		/**
		 * The API method name this handler answers for, taken from the takeover's configuration.
		 */
		private final String method;

		TakeoverApiHandler(String method) {
			this.method = method;
		}

		@Override
		public String getApiMethod() {
			return method;
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			getCallback(apiPayload).onApiResponse(api, apiPayload);
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			getCallback(apiPayload).onApiFailed(api, apiPayload);
		}

		private WebViewApiHandlerCallback getCallback(ApiPayload apiPayload) {
			CallbackCenter callbackCenter = getGalnofenServices().getCallbackCenter();
			// The payload's takeoverId param picks the channel, matching the one onEvent fetched
			// for that id, so the answer reaches that takeover's WebViewApiHandlerCallback.
			return callbackCenter.getCallback(WebViewApiHandlerCallback.class,
					callbackCenter.getChannel(apiPayload.getApiParams().getParamAsString("takeoverId")));
		}
	}
}
