/*
 * Listener for the application's events, looked up in the callback center and called by
 * AppEvents.report.
 */
package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told every event the application reports.
 */
public interface AppEventCallback extends GalnofenCallback {

	void onEvent(String key, Map<String, String> params, Activity activity);
}
