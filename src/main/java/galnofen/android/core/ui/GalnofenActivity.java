package galnofen.android.core.ui;

import android.app.Activity;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;

/**
 * Galnofen's own activity, which shows the content of a takeover.
 */
public class GalnofenActivity extends Activity {

	public static void start(GalnofenActivityMetadata metadata, String id, Activity activity) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Told when the activity showing a takeover is closed or fails.
	 */
	public interface GalnofenActivityCallback extends GalnofenCallback {

		void onGalnofenActivityDismiss(boolean isBackPressed);

		void onGalnofenActivityFail(GalnofenException e);
	}
}
