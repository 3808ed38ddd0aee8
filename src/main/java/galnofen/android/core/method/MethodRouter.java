package galnofen.android.core.method;

import android.net.Uri;

import galnofen.android.util.Logger;

/**
 * Hands a method link (<code>galnofen://method?args</code>) to the handler registered for its method.
 */
public class MethodRouter {
	private static final Logger log = new Logger(MethodRouter.class);

	public static void routePmi(Uri uri, MethodHandlerRegistry registry) {
		MethodHandlerRegistry.MethodHandler handler = registry.getMethodHandler(uri.getHost());
		// A link for an unknown method is logged and dropped, not reported to the caller.
		if (handler == null) {
			log.d("no handler for method " + uri.getHost());
			return;
		}
		handler.handleMethod(uri);
	}
}
