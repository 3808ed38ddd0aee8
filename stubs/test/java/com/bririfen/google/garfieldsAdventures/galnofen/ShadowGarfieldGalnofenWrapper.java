package com.bririfen.google.garfieldsAdventures.galnofen;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's C++ side (the engine and the game are not rebuilt here): it implements
 * the native methods of {@link GarfieldGalnofenWrapper} by logging each call and its arguments
 * under the tag {@link #TAG}, so that a run shows what reached the game.
 */
@Implements(value = GarfieldGalnofenWrapper.class, callNativeMethodsByDefault = true)
public class ShadowGarfieldGalnofenWrapper {
	public static final String TAG = "GarfieldNative";

	@Implementation
	protected static void onPurchaseSuccessful(String productId) {
		Log.i(TAG, "onPurchaseSuccessful(" + productId + ")");
	}

	@Implementation
	protected static void onPurchaseRestored(String productId) {
		Log.i(TAG, "onPurchaseRestored(" + productId + ")");
	}

	@Implementation
	protected static void onPurchaseCancelled(String productId) {
		Log.i(TAG, "onPurchaseCancelled(" + productId + ")");
	}

	@Implementation
	protected static void onRestoreFailed(String productId) {
		Log.i(TAG, "onRestoreFailed(" + productId + ")");
	}

	@Implementation
	protected static void enableOperation() {
		Log.i(TAG, "enableOperation()");
	}

	@Implementation
	protected static void noNetworkCallback(String callback) {
		Log.i(TAG, "noNetworkCallback(" + callback + ")");
	}

	@Implementation
	protected static void onQuerySuccess(String id, String price) {
		Log.i(TAG, "onQuerySuccess(" + id + ", " + price + ")");
	}
}
