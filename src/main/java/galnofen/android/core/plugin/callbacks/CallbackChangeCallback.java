package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when a callback is added to or removed from the callback center.
 */
public interface CallbackChangeCallback extends GalnofenCallback {

	/**
	 * The callback object itself is passed, in both add and remove.
	 */
	void onCallbackAdd(GalnofenCallback callback);

	void onCallbackRemove(GalnofenCallback callback);
}
