package galnofen.android.appevent.impl;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when a new session of the application starts.
 */
public interface AppSessionCallback extends GalnofenCallback {

	void onNewSessionStart();
}
