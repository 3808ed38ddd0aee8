package galnofen.android.core.api.exception;

import galnofen.android.GalnofenException;

/**
 * Thrown when an API call cannot be sent.
 */
public class ApiException extends GalnofenException {

	public ApiException(String detailMessage) {
		super(detailMessage);
	}

	public ApiException(Throwable throwable) {
		super(throwable);
	}
}
