/*
 * Keeps the usage-tracking opt-out in private shared preferences and, on each change, tells
 * OptOutChangeCallback through the callback center.
 */
package galnofen.android.optout;

import android.content.Context;
import android.content.SharedPreferences;

import galnofen.android.core.callback.CallbackCenter;

/**
 * The user's opt-out choices, kept on the device.
 */
public class OptOut {
	private static final String PREFERENCES = "galnofen.optout";
	private static final String KEY_USAGE_TRACKING = "usageTracking";

	private final SharedPreferences preferences;
	private final CallbackCenter callbackCenter;

	public OptOut(Context context, CallbackCenter callbackCenter) {
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.callbackCenter = callbackCenter;
	}

	/**
	 * @return true when the user opted out of usage tracking
	 */
	public boolean getUsageTracking() {
		// With nothing stored the user counts as not opted out.
		return preferences.getBoolean(KEY_USAGE_TRACKING, false);
	}

	public void setUsageTracking(boolean optOut) {
		// commit writes before returning, so listeners told next read the new value from
		// getUsageTracking.
		preferences.edit().putBoolean(KEY_USAGE_TRACKING, optOut).commit();
		// Listeners are told on every call, even when the value did not change.
		callbackCenter.getCallback(OptOutChangeCallback.class).onOptOutChange();
	}
}
