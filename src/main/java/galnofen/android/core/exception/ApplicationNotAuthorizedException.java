package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * Thrown when a call needs the application to be authorized by the Galnofen server and it is not.
 */
public class ApplicationNotAuthorizedException extends GalnofenException {

	/**
	 * Keeps only the message. No cause is passed to the superclass.
	 */
	public ApplicationNotAuthorizedException(String detailMessage) {
		super(detailMessage);
	}
}
