package galnofen.android.network;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told the network status when it is registered and whenever the connectivity changes.
 */
public interface NetworkStatusChangeCallback extends GalnofenCallback {

	void onNetworkStatusChange(NetworkStatus networkStatus);
}
