package galnofen.android.crashreport;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Listener for crash detection; it extends the common galnofen callback type.
 */
@AsurClass
public interface CrashReportCallback extends GalnofenCallback {

	
	/**
	 * Method is called when galnofen detect that previous session was crashed.
	 */
	void onPreviousSessionCrash();
}
