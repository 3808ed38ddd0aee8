package galnofen.android.core.api;

import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

/**
 * What an API handler is given about a call: its method, its params, the error it ended with and
 * its retry schedule.
 */
public class ApiPayload {
	private final String method;
	private ApiParams apiParams;
	private ApiError apiError;
	private int attemptsRemaining = 0;
	private int nextAttempt = 0;

	public ApiPayload(String method, JSONObject params) {
		this.method = method;
		this.apiParams = new ApiParams(params);
	}

	public String getMethod() {
		return method;
	}

	public ApiParams getApiParams() {
		return apiParams;
	}

	void mergeAnswer(JSONObject answerParams) {
		apiParams = new ApiParams(JsonHelper.mergeJSONObject(apiParams.getParams(), answerParams));
	}

	public ApiError getApiError() {
		return apiError;
	}

	void setApiError(ApiError apiError) {
		this.apiError = apiError;
	}

	public int getAttemptsRemaining() {
		return attemptsRemaining;
	}

	public void setAttemptsRemaining(int attemptsRemaining) {
		this.attemptsRemaining = attemptsRemaining;
	}

	/**
	 * @return the seconds to wait before the call is sent again
	 */
	public int getNextAttempt() {
		return nextAttempt;
	}

	public void setNextAttempt(int nextAttempt) {
		this.nextAttempt = nextAttempt;
	}
}
