package galnofen.android.core.ui;

import android.net.Uri;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

/**
 * How a takeover's content is loaded: by GET or POST in a web view or the external browser, or
 * through an API method of the Galnofen server. Read from the takeover's settings:
 * <code>method</code> ("GET", "POST", or an API method when <code>api</code> is true),
 * <code>url</code>, <code>params</code> (added to a GET's url), <code>httpHeader</code>,
 * <code>httpPayload</code> (a POST's body), <code>apiParams</code>,
 * <code>openInExternalBrowser</code>, <code>activityHistory</code>,
 * <code>methodInvocation</code> and <code>style</code>. In params, header and payload each
 * <code>{name}</code> stands for the value of that name (the API header's: appPackage,
 * appVersion, deviceName, os, osVersion, locale, ...).
 */
public class GalnofenWebViewConfiguration {
	private final JSONObject configuration;
	private final JSONObject values;
	private final JSONObject apiParams;
	private final GalnofenViewStyle galnofenViewStyle = new GalnofenViewStyle();
	private boolean useMethodInvocation;

	public GalnofenWebViewConfiguration(JSONObject configuration, JSONObject values) {
		this.configuration = configuration;
		this.values = values;
		apiParams = JsonHelper.mergeJSONObject(configuration.optJSONObject("apiParams"), null);
		useMethodInvocation = configuration.optBoolean("methodInvocation", false);
		galnofenViewStyle.mergeConfig(configuration.optJSONObject("style"));
	}

	public boolean shouldUseNativeHttpMethod() {
		return "GET".equals(getMethod()) || "POST".equals(getMethod());
	}

	public boolean shouldUseApiMethod() {
		return configuration.optBoolean("api", false) && getMethod() != null;
	}

	public String getMethod() {
		return configuration.optString("method", null);
	}

	public String getUrl() {
		return configuration.optString("url", null);
	}

	public String getUrlWithExtraParams() {
		Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
		for (Map.Entry<String, String> param : getInterpolated("params").entrySet()) {
			builder.appendQueryParameter(param.getKey(), param.getValue());
		}
		return builder.build().toString();
	}

	public Map<String, String> getHttpHeaderInterpolated() {
		return getInterpolated("httpHeader");
	}

	public String getHttpPayloadInterpolated() {
		return interpolate(configuration.optString("httpPayload", ""));
	}

	/**
	 * @return the params of the API call, which the caller may add to
	 */
	public JSONObject getApiParams() {
		return apiParams;
	}

	public boolean isOpenInExternalBrowser() {
		return configuration.optBoolean("openInExternalBrowser", false);
	}

	/**
	 * @return false when the external browser should leave no activity behind
	 */
	public boolean hasActivityHistory() {
		return configuration.optBoolean("activityHistory", true);
	}

	public boolean isUseMethodInvocation() {
		return useMethodInvocation;
	}

	public void setUseMethodInvocation(boolean useMethodInvocation) {
		this.useMethodInvocation = useMethodInvocation;
	}

	public GalnofenViewStyle getGalnofenViewStyle() {
		return galnofenViewStyle;
	}

	private Map<String, String> getInterpolated(String name) {
		Map<String, String> interpolated = new LinkedHashMap<String, String>();
		JSONObject json = configuration.optJSONObject(name);
		if (json != null) {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				interpolated.put(key, interpolate(json.optString(key)));
			}
		}
		return interpolated;
	}

	private String interpolate(String text) {
		for (Iterator<String> names = values.keys(); names.hasNext();) {
			String name = names.next();
			text = text.replace("{" + name + "}", values.optString(name));
		}
		return text;
	}
}
