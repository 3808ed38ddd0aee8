package galnofen.android.core.method;

import android.net.Uri;

/**
 * Hands a method link (<code>galnofen://method?args</code>) to the handler registered for its method.
 */
public class MethodRouter {

	public static void routePmi(Uri uri, MethodHandlerRegistry registry) {
		throw new UnsupportedOperationException("not written yet");
	}
}
