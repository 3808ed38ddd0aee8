package galnofen.android.appstate.impl;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when a restore starts and ends, and when the next queued backup may run.
 */
public interface AppStateStatusCallback extends GalnofenCallback {

	void onRestoreStart();

	void onRestoreFinish();

	void handleNextBackup();
}
