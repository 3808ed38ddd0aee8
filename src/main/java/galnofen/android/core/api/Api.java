package galnofen.android.core.api;

import org.json.JSONObject;

/**
 * One exchange with the Galnofen server.
 */
public class Api {
	private JSONObject apiResponse;

	/**
	 * @return the server's answer, null when it could not be reached
	 */
	public JSONObject getApiResponse() {
		return apiResponse;
	}

	void setApiResponse(JSONObject apiResponse) {
		this.apiResponse = apiResponse;
	}
}
