/*
 * Holds the application context and the settings JSON Galnofen was started with, plus what the
 * launch answer fills in: the geo-IP location and the authorization flag. The settings getters use
 * optString, so a missing key gives an empty string instead of an error.
 */
package galnofen.android.core;

import android.content.Context;
import android.content.pm.PackageManager;

import galnofen.android.GeoIPLocation;
import galnofen.android.network.NetworkStatus;

import org.json.JSONObject;

/**
 * The application Galnofen runs in: its Android context, its settings and what the server said
 * about it.
 */
public class GalnofenContext {
	private final Context context;
	private final JSONObject settings;
	private final GeoIPLocation geoIPLocation = new GeoIPLocation();
	/**
	 * Volatile so a write on one thread is seen by readers on others; it stays false until the
	 * launch answer says otherwise.
	 */
	private volatile boolean applicationAuthorized = false;

	public GalnofenContext(Context context, JSONObject settings) {
		this.context = context;
		this.settings = settings;
	}

	public Context getContext() {
		return context;
	}

	public JSONObject getSettings() {
		return settings;
	}

	public String getApiKey() {
		return settings.optString("apiKey");
	}

	public String getServerUrl() {
		return settings.optString("server");
	}

	public String getPackageVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Gives an empty version when the package cannot be found, instead of failing.
			return "";
		}
	}

	/**
	 * @return true once the Galnofen server has authorized the application
	 */
	public boolean isApplicationAuthorized() {
		return applicationAuthorized;
	}

	/**
	 * Package-private, so code outside this package can read the flag but not set it;
	 * LaunchApiHandler sets it from the launch answer.
	 */
	void setApplicationAuthorized(boolean applicationAuthorized) {
		this.applicationAuthorized = applicationAuthorized;
	}

	public boolean isOnline() {
		return NetworkStatus.of(context).isOnline();
	}

	public GeoIPLocation getGeoIPLocation() {
		return geoIPLocation;
	}
}
