package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.util.annotations.AsurClass;

/**
 * Reports the application's events to Galnofen.
 */
@AsurClass
public class AppEvents {

	public static void report(String key, Map<String, String> params, Activity activity) {
		throw new UnsupportedOperationException("not written yet");
	}
}
