package galnofen.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the device, each under a key and the object it belongs to (its class name).
 */
public class Store {
	private static final String PREFERENCES = "galnofen.store";

	private final SharedPreferences preferences;

	public Store(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public Object get(String key, Object owner) {
		return preferences.getString(name(key, owner), null);
	}

	public void save(String key, Object value, Object owner) {
		save(key, value, owner, false);
	}

	/**
	 * @param immediately true to write the value to the device before returning
	 */
	public void save(String key, Object value, Object owner, boolean immediately) {
		SharedPreferences.Editor editor = preferences.edit().putString(name(key, owner), String.valueOf(value));
		if (immediately) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public void remove(String key, Object owner) {
		preferences.edit().remove(name(key, owner)).apply();
	}

	private static String name(String key, Object owner) {
		return owner.getClass().getName() + ":" + key;
	}
}
