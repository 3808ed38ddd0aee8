/*
 * Listener interface for the outcomes of an owner's app state backup, restore and conflict.
 */
package galnofen.android.appstate;

import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface AppStateCallback extends GalnofenCallback {
	public void onAppStateBackup(String owner, AppStateBackupException exception);
	/**
	 * AppStateConflict passes null here when a restore or replace succeeds, and an
	 * AppStateRestoreException when it fails.
	 */
	public void onAppStateRestore(String owner, AppStateRestoreException exception);
	public void onAppStateConflict(String owner, AppStateConflict appstate);
}
