package galnofen.android.optout;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when the user's opt-out choices change.
 */
public interface OptOutChangeCallback extends GalnofenCallback {

	void onOptOutChange();
}
