package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the cocos2d-x engine's helper (the engine itself is not rebuilt here): the
 * engine's user defaults, values the game keeps by key on the device.
 */
public class Cocos2dxHelper {
	static final String USER_DEFAULTS = "cocos2dx.userdefaults";

	private static SharedPreferences userDefaults;

	static void init(Context context) {
		userDefaults = context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
	}

	public static int getIntegerForKey(String key, int defaultValue) {
		return userDefaults.getInt(key, defaultValue);
	}

	public static void setIntegerForKey(String key, int value) {
		userDefaults.edit().putInt(key, value).commit();
	}

	public static void setBoolForKey(String key, boolean value) {
		userDefaults.edit().putBoolean(key, value).commit();
	}
}
