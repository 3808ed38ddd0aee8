package galnofen.android.core.api;

/**
 * One API call to be sent to the server.
 */
public class ApiRequest {
	private final ApiPayload apiPayload;

	public ApiRequest(ApiPayload apiPayload) {
		this.apiPayload = apiPayload;
	}

	public ApiPayload getApiPayload() {
		return apiPayload;
	}
}
