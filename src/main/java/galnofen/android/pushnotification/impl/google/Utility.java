package galnofen.android.pushnotification.impl.google;

import android.content.Context;

/**
 * Checks that Google push notifications can work on this device and with this manifest.
 */
public class Utility {

	public static void checkDevice(Context context) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void checkManifest(Context context) {
		throw new UnsupportedOperationException("not written yet");
	}
}
