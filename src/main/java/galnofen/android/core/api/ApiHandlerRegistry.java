/*
 * Maps each API method name to one handler: registering another handler for the same method
 * replaces the first, and an unknown method gives null.
 */
package galnofen.android.core.api;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The API handlers, by the method they handle.
 */
public class ApiHandlerRegistry {
	private final ConcurrentHashMap<String, ApiHandler> handlers = new ConcurrentHashMap<String, ApiHandler>();

	public void registerApiHandler(ApiHandler apiHandler) {
		handlers.put(apiHandler.getApiMethod(), apiHandler);
	}

	public ApiHandler getApiHandler(String method) {
		return handlers.get(method);
	}
}
