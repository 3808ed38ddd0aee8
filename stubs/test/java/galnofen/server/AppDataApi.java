package galnofen.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Galnofen server's keeping of an application's data: the app state of each
 * owner (<code>setAppState</code>, <code>getAppState</code>) and the crash reports
 * (<code>reportCrash</code>).
 */
public class AppDataApi {
	private final Map<String, JSONObject> appStates = new ConcurrentHashMap<String, JSONObject>();
	private final List<JSONObject> crashReports = new CopyOnWriteArrayList<JSONObject>();

	public static void register(GalnofenServer server) {
		AppDataApi api = new AppDataApi();
		server.setAnswer("setAppState", api::setAppState);
		server.setAnswer("getAppState", api::getAppState);
		server.setAnswer("reportCrash", api::reportCrash);
	}

	/**
	 * Applies the journal sent to the owner's copy, or puts the data sent in its place when
	 * <code>replace</code> is true; a copy whose checksum is not the one sent is a conflict.
	 */
	private JSONObject setAppState(JSONObject request) throws JSONException, GalnofenServer.ApiError {
		JSONObject params = request.getJSONObject("params");
		String owner = params.optString("owner", "").trim();
		JSONObject data = getData(appStates.get(owner));
		boolean replace = params.optBoolean("replace", false);
		if (!replace && !checksum(data).equals(params.optString("appChecksum"))) {
			throw new GalnofenServer.ApiError("CONFLICT", "APPSTATE_CHECKSUM");
		}
		JSONObject sent = getData(params.optJSONObject("appState"));
		JSONObject kept = replace ? new JSONObject() : data;
		for (Iterator<String> names = sent.keys(); names.hasNext();) {
			String name = names.next();
			if (sent.isNull(name)) {
				kept.remove(name);
			} else {
				kept.put(name, sent.getString(name));
			}
		}
		JSONObject header = new JSONObject();
		header.put("deviceName", request.getJSONObject("header").optString("deviceName"));
		header.put("lastModified", System.currentTimeMillis());
		appStates.put(owner, new JSONObject().put("header", header).put("data", kept));
		return new JSONObject();
	}

	/**
	 * @return no data when the checksum sent is the one of the owner's copy, else the copy
	 */
	private JSONObject getAppState(JSONObject request) throws JSONException, GalnofenServer.ApiError {
		JSONObject params = request.getJSONObject("params");
		JSONObject appState = appStates.get(params.optString("owner", "").trim());
		if (appState == null) {
			throw new GalnofenServer.ApiError("UNKNOWN_ENTITY", "UNKNOWN_APPSTATE");
		}
		if (checksum(getData(appState)).equals(params.optString("appChecksum"))) {
			return new JSONObject();
		}
		return new JSONObject().put("appState", new JSONObject(appState.toString()));
	}

	private JSONObject reportCrash(JSONObject request) throws JSONException {
		JSONArray reports = request.getJSONObject("params").getJSONArray("crashReports");
		for (int i = 0; i < reports.length(); i++) {
			crashReports.add(reports.getJSONObject(i));
		}
		return new JSONObject().put("received", crashReports.size());
	}

	private static JSONObject getData(JSONObject appState) throws JSONException {
		JSONObject data = appState == null ? null : appState.optJSONObject("data");
		return data == null ? new JSONObject() : new JSONObject(data.toString());
	}

	/**
	 * SHA-1 of each name and value, in name order.
	 */
	private static String checksum(JSONObject data) throws JSONException {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Iterator<String> names = data.keys(); names.hasNext();) {
			String name = names.next();
			sorted.put(name, data.getString(name));
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			text.append(entry.getKey()).append(entry.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
