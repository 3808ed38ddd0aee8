/*
 * A broadcast receiver that passes each install-referrer intent to the InstallReferralPlugin
 * callback on the system channel of the running Galnofen instance.
 */
package galnofen.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;

/**
 * Hands Google Play's install referrer broadcast to every loaded plugin that takes it.
 */
public class InstallReferralReceiver extends BroadcastReceiver {
	private static final Logger log = new Logger(InstallReferralReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Galnofen galnofen = Galnofen.getInstance();
		// Broadcasts that arrive while there is no instance, before start or after stop, are
		// dropped, not queued.
		if (galnofen == null) {
			log.w("install referral received before Galnofen started, left out");
			return;
		}
		CallbackCenter callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
		// Plugins are put on the system channel when they load, so the lookup uses that channel.
		callbackCenter.getCallback(InstallReferralPlugin.class, callbackCenter.getChannelManager().getSystemChannel()).onInstall(context, intent);
	}
}
