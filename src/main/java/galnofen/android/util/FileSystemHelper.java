package galnofen.android.util;

import android.content.Context;
import android.os.Environment;

/**
 * Facts about the device's storage.
 */
public class FileSystemHelper {

	/**
	 * @return true when the application's external files folder is mounted and writable
	 */
	public static boolean isExternalStorageAvailable(Context context) {
		return context.getExternalFilesDir(null) != null
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
