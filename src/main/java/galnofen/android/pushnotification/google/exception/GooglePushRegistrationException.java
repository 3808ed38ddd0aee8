/*
 * A GalnofenException built from a message alone; onGooglePushRegister receives it as its error.
 */
package galnofen.android.pushnotification.google.exception;

import galnofen.android.GalnofenException;

public class GooglePushRegistrationException extends GalnofenException {

	public GooglePushRegistrationException(String detailMessage) {
		super(detailMessage);
	}
}
