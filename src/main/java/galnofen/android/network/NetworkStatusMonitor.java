/*
 * Relays connectivity changes to NetworkStatusChangeCallback through the callback center, and as a
 * CallbackChangeCallback hears of newly added callbacks so it can give each network one the
 * current status without waiting for a broadcast.
 */
package galnofen.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;

/**
 * Hands Android's connectivity broadcasts to every {@link NetworkStatusChangeCallback}, and tells
 * a newly added one the current status at once.
 */
public class NetworkStatusMonitor extends BroadcastReceiver implements CallbackChangeCallback {
	private final Context context;
	private final CallbackCenter callbackCenter;

	public NetworkStatusMonitor(Context context, CallbackCenter callbackCenter) {
		this.context = context;
		this.callbackCenter = callbackCenter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The status is measured anew from the broadcast's context on each receive; the intent's
		// own extras are not read.
		callbackCenter.getCallback(NetworkStatusChangeCallback.class).onNetworkStatusChange(NetworkStatus.of(context));
	}

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		// Other callback types are ignored; only network callbacks get the immediate status.
		if (callback instanceof NetworkStatusChangeCallback) {
			((NetworkStatusChangeCallback) callback).onNetworkStatusChange(NetworkStatus.of(context));
		}
	}

	/**
	 * Nothing is held per callback, so removal needs no work.
	 */
	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
	}
}
