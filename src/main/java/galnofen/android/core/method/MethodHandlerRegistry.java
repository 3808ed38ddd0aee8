package galnofen.android.core.method;

import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The handlers of the methods that links and push messages may call, by method name.
 */
public class MethodHandlerRegistry {
	private final ConcurrentHashMap<String, MethodHandler> handlers = new ConcurrentHashMap<String, MethodHandler>();

	public void registerMethodHandler(String method, MethodHandler handler) {
		handlers.put(method, handler);
	}

	public MethodHandler getMethodHandler(String method) {
		return method == null ? null : handlers.get(method);
	}

	/**
	 * Runs one method; the link's query holds its arguments.
	 */
	public interface MethodHandler {
		void handleMethod(Uri uri);
	}
}
