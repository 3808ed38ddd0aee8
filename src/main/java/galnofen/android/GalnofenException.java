package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

/**
 * Root of every exception thrown by the Galnofen SDK.
 */
@AsurClass
public class GalnofenException extends Exception {

	public GalnofenException(String detailMessage) {
		super(detailMessage);
	}

	public GalnofenException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GalnofenException(Throwable throwable) {
		super(throwable);
	}
}
