/*
 * Builds the JSON object that describes the calling app and device, which ApiManager puts under
 * "header" in every request body it posts. Each toJson call reads the package name, version name,
 * build fields and current default locale afresh.
 */
package galnofen.android.core.api;

import android.os.Build;

import java.util.Locale;

import galnofen.android.core.GalnofenContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and the application an API call comes from.
 */
public class ApiHeader {
	private final GalnofenContext galnofenContext;

	public ApiHeader(GalnofenContext galnofenContext) {
		this.galnofenContext = galnofenContext;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject header = new JSONObject();
		header.put("appPackage", galnofenContext.getContext().getPackageName());
		header.put("appVersion", galnofenContext.getPackageVersionName());
		header.put("deviceName", Build.MODEL);
		header.put("deviceManufacturer", Build.MANUFACTURER);
		header.put("os", "android");
		header.put("osVersion", Build.VERSION.RELEASE);
		header.put("locale", Locale.getDefault().toString());
		return header;
	}
}
