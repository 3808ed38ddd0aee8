package galnofen.android.core.api;

/**
 * Handles the answers to one API method.
 */
public interface ApiHandler {

	String getApiMethod();

	/**
	 * The server answered the call.
	 */
	void handleResponse(Api api, ApiPayload apiPayload);

	/**
	 * The server answered with an error, or could not be reached and the call is not retried.
	 */
	void handleFailure(Api api, ApiPayload apiPayload);

	/**
	 * The server could not be reached.
	 * @return the request to send again after <code>apiPayload.getNextAttempt()</code> seconds, or null
	 */
	ApiRequest handleRetry(ApiPayload apiPayload);
}
