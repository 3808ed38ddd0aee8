/*
 * Handles the server's answer to the start-up call sent by Galnofen's init; it is found by METHOD
 * in the API handler registry. From the answer's params it stores the locale as the geo-IP
 * location, hands each loaded plugin its updated envars, and records the authorization flag. It
 * reads the same plugin map that Galnofen fills, so plugins loaded before the answer arrives are
 * updated.
 */
package galnofen.android.core;

import java.util.Iterator;
import java.util.Map;

import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Handles the answer to the start-up call: the plugins' envars updates, the geo-IP location of
 * the device and whether the application is authorized.
 */
public class LaunchApiHandler extends BaseApiHandler {
	public static final String METHOD = "appLaunch";
	private static final Logger log = new Logger(LaunchApiHandler.class);

	private final GalnofenContext galnofenContext;
	private final CallbackCenter callbackCenter;
	private final Map<String, BasePlugin> plugins;

	public LaunchApiHandler(GalnofenContext galnofenContext, CallbackCenter callbackCenter, Map<String, BasePlugin> plugins) {
		this.galnofenContext = galnofenContext;
		this.callbackCenter = callbackCenter;
		this.plugins = plugins;
	}

	@Override
	public String getApiMethod() {
		return METHOD;
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		JSONObject params = apiPayload.getApiParams().getParams();
		// Each part of the answer is optional; a missing locale leaves the current location as it
		// is.
		JSONObject locale = params.optJSONObject("locale");
		if (locale != null) {
			galnofenContext.getGeoIPLocation().setGeoIPLocation(locale);
		}
		JSONObject envars = params.optJSONObject("envars");
		if (envars != null) {
			Iterator<String> names = envars.keys();
			while (names.hasNext()) {
				String name = names.next();
				// Keys are plugin names as in the settings, and names with no loaded plugin are
				// skipped: envars {"webview":{...}} updates only the plugin loaded under
				// "webview".
				BasePlugin plugin = plugins.get(name);
				if (plugin != null) {
					plugin.updateEnvars(envars.optJSONObject(name));
					// Plugins that implement EnvarsLifecycleCallback are told after their envars
					// change.
					if (plugin instanceof EnvarsLifecycleCallback) {
						((EnvarsLifecycleCallback) plugin).onEnvarsUpdate();
					}
				}
			}
		}
		// A missing flag counts as not authorized, and that also fires onAccessDeny.
		boolean authorized = params.optBoolean("authorized", false);
		galnofenContext.setApplicationAuthorized(authorized);
		if (!authorized) {
			log.e("Application is not authorized by the server");
			callbackCenter.getCallback(UnauthorizedAccessCallback.class).onAccessDeny();
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		// A failure does not touch the authorization flag, so it keeps its previous value, false
		// if no answer came before.
		log.e("Start-up call failed: " + apiPayload.getApiError());
	}
}
