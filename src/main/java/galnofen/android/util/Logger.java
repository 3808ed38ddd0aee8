package galnofen.android.util;

import android.util.Log;

/**
 * Logger of the Galnofen SDK. Every line goes to logcat under the tag <code>GALNOFEN</code>,
 * prefixed with the simple name of the class it logs for.
 */
public class Logger {
	public static final String TAG = "GALNOFEN";

	private final String prefix;

	public Logger(Class<?> clazz) {
		prefix = clazz.getSimpleName() + ": ";
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void v(String message) {
		Log.v(TAG, prefix + message);
	}

	public void d(String message) {
		Log.d(TAG, prefix + message);
	}

	public void d(String format, Object... args) {
		Log.d(TAG, prefix + String.format(format, args));
	}

	public void d(Throwable throwable) {
		Log.d(TAG, prefix + throwable, throwable);
	}

	public void w(String message) {
		Log.w(TAG, prefix + message);
	}

	public void e(String message) {
		Log.e(TAG, prefix + message);
	}

	public void e(Throwable throwable) {
		Log.e(TAG, prefix + throwable, throwable);
	}

	public void e(String message, Throwable throwable) {
		Log.e(TAG, prefix + message, throwable);
	}
}
