package galnofen.android.pushnotification.impl.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import galnofen.android.pushnotification.google.Service;

/**
 * Checks that Google push notifications can work on this device and with this manifest.
 */
public class Utility {
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	/**
	 * @throws UnsupportedOperationException when the device has no Google push service
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * @throws IllegalStateException when the manifest lacks the application's C2D_MESSAGE permission
	 *         or the {@link Service} that only Google's push service may start
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		ServiceInfo service;
		try {
			service = packageManager.getServiceInfo(new ComponentName(context, Service.class), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + Service.class.getName() + " in the manifest");
		}
		if (!PERMISSION_SEND.equals(service.permission)) {
			throw new IllegalStateException("Service " + Service.class.getName() + " is not protected by " + PERMISSION_SEND);
		}
	}
}
