package galnofen.android.app;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Implement 
 * this application event <code>AppLaunchCallback
 * </code> interface.
 * 
 */
@AsurClass
public interface AppLaunchCallback extends GalnofenCallback {
	/**
	 * Application launch event
	 * @param current current app launch time
	 * @param previous previous app launch time
	 * @param firstLaunch true if app is launch for the first time after installation 
	 */
	public void onAppLaunch(long current, long previous, boolean firstLaunch);
}
