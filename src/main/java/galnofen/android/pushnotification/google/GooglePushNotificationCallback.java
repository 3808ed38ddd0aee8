package galnofen.android.pushnotification.google;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;

/**
 * Told how the device's registration for Google push notifications goes.
 */
public interface GooglePushNotificationCallback extends GalnofenCallback {

	/**
	 * @param pushToken the registration id, null when the registration failed
	 * @param error null when the device is registered
	 */
	void onGooglePushRegister(String pushToken, GooglePushRegistrationException error);

	void onGooglePushUnregister(String pushToken, GalnofenException error);
}
