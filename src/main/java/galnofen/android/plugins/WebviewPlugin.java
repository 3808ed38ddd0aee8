package galnofen.android.plugins;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;

/**
 * Plugin that loads the takeovers of application events in web views.
 */
@Plugin(preload = true, version = "1.0")
public class WebviewPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin {

	@Override
	public void init() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Told the answer of the API method that gives a takeover's content.
	 */
	public interface WebViewApiHandlerCallback extends GalnofenCallback {

		void onApiResponse(Api api, ApiPayload apiPayload);

		void onApiFailed(Api api, ApiPayload apiPayload);
	}
}
