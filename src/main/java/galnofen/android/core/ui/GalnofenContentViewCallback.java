package galnofen.android.core.ui;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when the content of a Galnofen view is ready to be shown, or failed to load.
 */
public interface GalnofenContentViewCallback extends GalnofenCallback {

	void onContentViewReady();

	void onContentViewFail(GalnofenException e);
}
