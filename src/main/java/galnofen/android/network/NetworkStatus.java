package galnofen.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device can reach the network.
 */
public class NetworkStatus {
	private final boolean online;

	public NetworkStatus(boolean online) {
		this.online = online;
	}

	/**
	 * @return the current status of the device's active network
	 */
	public static NetworkStatus of(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return new NetworkStatus(info != null && info.isConnected());
	}

	public boolean isOnline() {
		return online;
	}
}
