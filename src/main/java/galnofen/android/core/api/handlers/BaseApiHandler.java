package galnofen.android.core.api.handlers;

import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;

/**
 * Base of the API handlers: a call that cannot reach the server is retried only while the payload
 * has attempts remaining.
 */
public abstract class BaseApiHandler implements ApiHandler {

	@Override
	public ApiRequest handleRetry(ApiPayload apiPayload) {
		return apiPayload.getAttemptsRemaining() > 0 ? new ApiRequest(apiPayload) : null;
	}
}
