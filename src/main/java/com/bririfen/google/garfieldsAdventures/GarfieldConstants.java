package com.bririfen.google.garfieldsAdventures;

import android.os.Build;

public class GarfieldConstants {

	/**
	 * True on Amazon's devices, where the game uses Amazon's store instead of Google's services.
	 */
	public static final boolean IS_AMAZON_DEVICE = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
}
