package galnofen.android.core.ui;

import java.util.Map;

import org.json.JSONObject;

/**
 * How a takeover's content is loaded: by GET or POST in a web view or the external browser, or
 * through an API method of the Galnofen server.
 */
public class GalnofenWebViewConfiguration {

	public GalnofenWebViewConfiguration(JSONObject configuration) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean shouldUseNativeHttpMethod() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean shouldUseApiMethod() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getMethod() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUrl() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUrlWithExtraParams() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Map<String, String> getHttpHeaderInterpolated() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getHttpPayloadInterpolated() {
		throw new UnsupportedOperationException("not written yet");
	}

	public JSONObject getApiParams() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isOpenInExternalBrowser() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasActivityHistory() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isUseMethodInvocation() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setUseMethodInvocation(boolean useMethodInvocation) {
		throw new UnsupportedOperationException("not written yet");
	}

	public GalnofenViewStyle getGalnofenViewStyle() {
		throw new UnsupportedOperationException("not written yet");
	}
}
