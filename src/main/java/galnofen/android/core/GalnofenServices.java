/*
 * Creates, once per Galnofen instance, the registries and managers the SDK's parts share, and
 * wires them together: the API manager gets the context, the API handler registry and a
 * main-thread handler; the store and the opt-out get the Android context; and the product message
 * handler gets the callback center. Every part reaches these through the getters, so all plugins
 * share one callback center.
 */
package galnofen.android.core;

import android.os.Handler;
import android.os.Looper;

import galnofen.android.core.api.ApiHandlerRegistry;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.messages.ProductMessageHandler;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.services.Store;
import galnofen.android.optout.OptOut;

/**
 * The services Galnofen's parts and plugins share.
 */
public class GalnofenServices {
	private final CallbackCenter callbackCenter = new CallbackCenter();
	private final ApiHandlerRegistry apiHandlerRegistry = new ApiHandlerRegistry();
	private final MethodHandlerRegistry methodHandlerRegistry = new MethodHandlerRegistry();
	private final MessageHandlerRegistry messageHandlerRegistry = new MessageHandlerRegistry();
	/**
	 * Bound to the main looper, so work posted through it runs on the UI thread whatever thread
	 * posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ApiManager apiManager;
	private final Store store;
	private final OptOut optOut;

	public GalnofenServices(GalnofenContext galnofenContext) {
		// Field initializers run before the constructor body, so the registry and the handler
		// passed here already exist.
		apiManager = new ApiManager(galnofenContext, apiHandlerRegistry, handler);
		store = new Store(galnofenContext.getContext());
		optOut = new OptOut(galnofenContext.getContext(), callbackCenter);
		// Registered under its type here, before Galnofen loads any plugin.
		messageHandlerRegistry.registerMessageHandler(ProductMessageHandler.TYPE, new ProductMessageHandler(callbackCenter));
	}

	public CallbackCenter getCallbackCenter() {
		return callbackCenter;
	}

	public ApiHandlerRegistry getApiHandlerRegistry() {
		return apiHandlerRegistry;
	}

	public ApiManager getApiManager() {
		return apiManager;
	}

	/**
	 * @return a handler of the main thread
	 */
	public Handler getHandler() {
		return handler;
	}

	public Store getStore() {
		return store;
	}

	public MethodHandlerRegistry getMethodHandlerRegistry() {
		return methodHandlerRegistry;
	}

	public MessageHandlerRegistry getMessageHandlerRegistry() {
		return messageHandlerRegistry;
	}

	public OptOut getOptOut() {
		return optOut;
	}
}
