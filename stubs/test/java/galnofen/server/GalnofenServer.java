package galnofen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Galnofen server (a game's server, not rebuilt here): a small HTTP server on
 * loopback, at the address the app's settings file gives, that answers each API method the SDK
 * calls from what it was sent, and keeps every call it received.
 */
public class GalnofenServer {
	static final String SETTINGS = "src/main/assets/galnofen.json";

	/**
	 * Answers one API method.
	 */
	public interface Answer {
		/**
		 * @return the answer's params; throw {@link ApiError} to answer with an error
		 */
		JSONObject answer(JSONObject request) throws JSONException, ApiError;
	}

	/**
	 * An error answer of the server.
	 */
	public static class ApiError extends Exception {
		final String type;
		final String subtype;

		public ApiError(String type, String subtype) {
			super(type + "/" + subtype);
			this.type = type;
			this.subtype = subtype;
		}
	}

	private final HttpServer httpServer;
	private final String path;
	private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	private final Map<String, List<JSONObject>> calls = new ConcurrentHashMap<String, List<JSONObject>>();
	private final JSONObject envars = new JSONObject();

	private GalnofenServer(URI address) throws IOException {
		path = address.getPath();
		httpServer = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		httpServer.createContext(path, this::handle);
		answers.put("appLaunch", this::appLaunch);
		PushApi.register(this);
		AppDataApi.register(this);
		WebviewApi.register(this, httpServer, path);
		IapApi.register(this);
	}

	/**
	 * Starts the server at the address of the settings file.
	 */
	public static GalnofenServer start() throws IOException, JSONException {
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8));
		GalnofenServer server = new GalnofenServer(URI.create(settings.getString("server")));
		server.httpServer.start();
		return server;
	}

	public void stop() {
		httpServer.stop(0);
	}

	public void setAnswer(String method, Answer answer) {
		answers.put(method, answer);
	}

	/**
	 * @return the requests received for a method ({"apiKey", "header", "params"}), oldest first
	 */
	public List<JSONObject> getCalls(String method) {
		List<JSONObject> list = calls.get(method);
		return list == null ? new ArrayList<JSONObject>() : list;
	}

	/**
	 * Envars updates the start-up call hands to the plugins, by plugin name.
	 */
	public void putEnvars(String plugin, JSONObject update) throws JSONException {
		envars.put(plugin, update);
	}

	private JSONObject appLaunch(JSONObject request) throws JSONException {
		JSONObject params = request.getJSONObject("params");
		JSONObject updates = new JSONObject();
		JSONArray plugins = params.optJSONArray("plugins");
		for (int i = 0; plugins != null && i < plugins.length(); i++) {
			updates.putOpt(plugins.getString(i), envars.optJSONObject(plugins.getString(i)));
		}
		String[] locale = request.getJSONObject("header").optString("locale").split("_");
		JSONObject geoIp = new JSONObject();
		geoIp.put("ipCountry", locale.length > 1 ? locale[1] : "");
		JSONObject answer = new JSONObject();
		answer.put("envars", updates);
		answer.put("locale", geoIp);
		answer.put("authorized", false);
		return answer;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(path.length());
		JSONObject answer = new JSONObject();
		int code = HttpURLConnection.HTTP_OK;
		try {
			JSONObject request = new JSONObject(read(exchange.getRequestBody()));
			calls.computeIfAbsent(method, m -> new CopyOnWriteArrayList<JSONObject>()).add(request);
			Answer handler = answers.get(method);
			if (handler == null) {
				throw new ApiError("UNKNOWN_METHOD", method);
			}
			answer.put("params", handler.answer(request));
		} catch (ApiError e) {
			answer = error(e.type, e.subtype);
		} catch (Exception e) {
			code = HttpURLConnection.HTTP_BAD_REQUEST;
			answer = error("BAD_REQUEST", String.valueOf(e.getMessage()));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject error(String type, String subtype) {
		JSONObject error = new JSONObject();
		try {
			error.put("error", new JSONObject().put("type", type).put("subtype", subtype));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return error;
	}

	private static String read(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
