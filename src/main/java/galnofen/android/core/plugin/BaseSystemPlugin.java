package galnofen.android.core.plugin;

import galnofen.android.core.callback.CallbackCenter;

/**
 * Base of the plugins that are part of Galnofen's own services.
 */
public abstract class BaseSystemPlugin extends BasePlugin {

	public CallbackCenter getCallbackCenter() {
		return getGalnofenServices().getCallbackCenter();
	}
}
