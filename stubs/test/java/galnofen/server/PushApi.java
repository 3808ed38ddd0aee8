package galnofen.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.server.GalnofenServer.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Galnofen server's push token methods: <code>setPushToken</code> keeps the
 * push token sent for the device and application of the call, <code>unsetPushToken</code> drops it.
 */
public class PushApi {
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static void register(GalnofenServer server) {
		server.setAnswer("setPushToken", request -> {
			tokens.put(device(request.getJSONObject("header")), pushToken(request));
			return new JSONObject();
		});
		server.setAnswer("unsetPushToken", request -> {
			if (!tokens.remove(device(request.getJSONObject("header")), pushToken(request))) {
				throw new ApiError("NOT_FOUND", "pushToken");
			}
			return new JSONObject();
		});
	}

	/**
	 * @return the push token kept for the device and application of a call's header, or null
	 */
	public static String getPushToken(JSONObject header) throws JSONException {
		return tokens.get(device(header));
	}

	private static String device(JSONObject header) throws JSONException {
		return header.getString("appPackage") + "/" + header.optString("deviceManufacturer") + "/" + header.optString("deviceName");
	}

	private static String pushToken(JSONObject request) throws JSONException, ApiError {
		String pushToken = request.getJSONObject("params").optString("pushToken", null);
		if (pushToken == null) {
			throw new ApiError("MISSING_PARAM", "pushToken");
		}
		return pushToken;
	}
}
