/*
 * Reports the screen's density bucket and its physical diagonal, both read from the system-wide
 * display metrics.
 */
package com.bririfen.google.garfieldsAdventures;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen, read from the system's display metrics.
 */
public class GarfieldAndroidInfo {

	public static int calculateDPIValue() {
		return Resources.getSystem().getDisplayMetrics().densityDpi;
	}

	public static double calculateScreenSizeInInches() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Pixels divided by pixels per inch give inches, e.g. 1080 px at 440 dpi is about 2.45 in.
		double width = metrics.widthPixels / (double) metrics.xdpi;
		double height = metrics.heightPixels / (double) metrics.ydpi;
		// The diagonal by Pythagoras, e.g. 2.45 in by 5.0 in gives about 5.57 in.
		return Math.sqrt(width * width + height * height);
	}
}
