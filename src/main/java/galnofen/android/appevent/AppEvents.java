package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.Galnofen;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

/**
 * Reports the application's events to Galnofen.
 */
@AsurClass
public class AppEvents {
	private static final Logger log = new Logger(AppEvents.class);

	/**
	 * Tells every {@link AppEventCallback} of the event: the analytics plugin tracks it, the
	 * webview plugin starts the takeover or the banner ad the settings give for it.
	 * @param key the event's name
	 * @param params the event's params, or null
	 * @param activity the activity the event happens in
	 */
	public static void report(String key, Map<String, String> params, Activity activity) {
		if (!Galnofen.isReady()) {
			log.e("Galnofen is not ready, event " + key + " is not reported");
			return;
		}
		Galnofen.getInstance().getGalnofenServices().getCallbackCenter().getCallback(AppEventCallback.class)
				.onEvent(key, params, activity);
	}
}
