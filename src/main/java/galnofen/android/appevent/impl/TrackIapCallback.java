/*
 * Declares the tracking hooks for purchases and restores: each purchase step carries its
 * TrackIapInfo, and a failed step adds an error map, while restore steps carry only a params or
 * error map.
 */
package galnofen.android.appevent.impl;

import java.util.HashMap;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told each step of the in-app purchases and restores, to track them.
 */
public interface TrackIapCallback extends GalnofenCallback {

	void onPurchaseEventRequest(TrackIapInfo trackIapInfo);

	void onPurchaseEventComplete(TrackIapInfo trackIapInfo);

	void onPurchaseEventCancel(TrackIapInfo trackIapInfo);

	void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> error);

	void onRestoreEventRequest();

	void onRestoreEventComplete(HashMap<String, String> params);

	void onRestoreEventFail(HashMap<String, String> error);
}
