/*
 * Signals a failed takeover, built from a message or from the cause that made it fail.
 */
package galnofen.android.takeover.exception;

import galnofen.android.GalnofenException;

public class TakeoverException extends GalnofenException {

	public TakeoverException(String detailMessage) {
		super(detailMessage);
	}

	public TakeoverException(Throwable throwable) {
		super(throwable);
	}
}
