/*
 * Callback interface with one method per lifecycle event of the activity Galnofen was started
 * with; BasePlugin declares empty methods with the same signatures, which plugins override.
 */
package galnofen.android.core.plugin.callbacks;

import android.app.Activity;
import android.os.Bundle;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Lifecycle events of the activity Galnofen was started with.
 */
public interface ActivityLifecycleCallback extends GalnofenCallback {

	void onCreate(Activity activity, Bundle savedInstanceState);

	void onStart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);
}
