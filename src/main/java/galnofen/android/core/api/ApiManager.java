/*
 * Posts API calls as JSON and hands each result to the ApiHandler registered for the call's
 * method. execute schedules the call on one daemon thread; call posts it, merges the answer's
 * params into the payload and records any error object, then on the given Handler's thread calls
 * handleResponse or handleFailure. When posting throws, handleRetry on that thread decides whether
 * the same payload is scheduled again after its next-attempt delay in seconds.
 */
package galnofen.android.core.api;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Conversion;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends API calls to the Galnofen server, one after another on a background thread, and hands
 * each answer to the handler registered for its method on the handler's thread.
 */
public class ApiManager {
	private static final Logger log = new Logger(ApiManager.class);
	private static final int TIMEOUT_MILLIS = 15000;

	private final GalnofenContext galnofenContext;
	private final ApiHandlerRegistry apiHandlerRegistry;
	private final Handler handler;
	/**
	 * A single thread, so calls run one at a time in scheduled order; daemon, so it never keeps
	 * the process alive.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "GalnofenApi");
			thread.setDaemon(true);
			return thread;
		}
	});

	public ApiManager(GalnofenContext galnofenContext, ApiHandlerRegistry apiHandlerRegistry, Handler handler) {
		this.galnofenContext = galnofenContext;
		this.apiHandlerRegistry = apiHandlerRegistry;
		this.handler = handler;
	}

	/**
	 * Sends a call to the server.
	 * @param method the API method, which must have a registered handler
	 * @param params the params of the call
	 * @throws ApiException when no handler is registered for the method
	 */
	public void execute(String method, JSONObject params) throws ApiException {
		if (apiHandlerRegistry.getApiHandler(method) == null) {
			throw new ApiException("No api handler registered for " + method);
		}
		// A null params becomes an empty object, so merges and the request body always have an
		// object.
		send(new ApiRequest(new ApiPayload(method, params == null ? new JSONObject() : params)), 0);
	}

	private void send(final ApiRequest apiRequest, int delaySeconds) {
		executor.schedule(new Runnable() {

			@Override
			public void run() {
				call(apiRequest.getApiPayload());
			}
		}, delaySeconds, TimeUnit.SECONDS);
	}

	private void call(final ApiPayload apiPayload) {
		final ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(apiPayload.getMethod());
		final Api api = new Api();
		try {
			JSONObject answer = post(apiPayload);
			api.setApiResponse(answer);
			apiPayload.mergeAnswer(answer.optJSONObject("params"));
			JSONObject error = answer.optJSONObject("error");
			if (error != null) {
				// An answer carrying an error did reach the server, so it goes to handleFailure
				// and is never retried.
				apiPayload.setApiError(new ApiError(error.optString("type"), error.optString("subtype")));
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (apiPayload.getApiError() == null) {
						apiHandler.handleResponse(api, apiPayload);
					} else {
						apiHandler.handleFailure(api, apiPayload);
					}
				}
			});
		} catch (final Exception e) {
			log.d("%s could not reach the server: %s", apiPayload.getMethod(), e);
			handler.post(new Runnable() {

				@Override
				public void run() {
					ApiRequest retry = apiHandler.handleRetry(apiPayload);
					if (retry != null) {
						// Counted down only when a retry is accepted: under BaseApiHandler's rule,
						// a payload starting with 2 attempts is sent at most 3 times.
						apiPayload.setAttemptsRemaining(apiPayload.getAttemptsRemaining() - 1);
						send(retry, apiPayload.getNextAttempt());
					} else {
						// String.valueOf turns a null exception message into the text null.
						apiPayload.setApiError(new ApiError("CONNECTION_ERROR", String.valueOf(e.getMessage())));
						apiHandler.handleFailure(api, apiPayload);
					}
				}
			});
		}
	}

	private JSONObject post(ApiPayload apiPayload) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("apiKey", galnofenContext.getApiKey());
		body.put("header", new ApiHeader(galnofenContext).toJson());
		body.put("params", apiPayload.getApiParams().getParams());

		// The method name is appended to the server URL with no separator added.
		HttpURLConnection connection = (HttpURLConnection) new URL(galnofenContext.getServerUrl() + apiPayload.getMethod()).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = connection.getResponseCode();
			// Codes of 400 and above carry their body on the error stream; a null stream counts as
			// an empty body.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : Conversion.toString(in);
			log.d("%s answered %d %s", apiPayload.getMethod(), code, text);
			// An empty body, whatever the status, becomes an IOException that names the code, so
			// it takes the retry path.
			if (text.length() == 0) {
				throw new IOException("HTTP " + code + " without a body");
			}
			return new JSONObject(text);
		} finally {
			connection.disconnect();
		}
	}
}
