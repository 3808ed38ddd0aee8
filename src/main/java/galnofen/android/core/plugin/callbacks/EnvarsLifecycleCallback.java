package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when a plugin's envars are loaded at start and when the server updates them.
 */
public interface EnvarsLifecycleCallback extends GalnofenCallback {

	void onEnvarsLoad();

	void onEnvarsUpdate();
}
