package galnofen.android.pushnotification.google;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives Google's push intents (registration results and messages) for Galnofen.
 */
public class Service {
	public static final Map<String, Intent> pendingPushIntents = new ConcurrentHashMap<String, Intent>();

	public static void register(Context context, String senderIds) {
		throw new UnsupportedOperationException("not written yet");
	}
}
