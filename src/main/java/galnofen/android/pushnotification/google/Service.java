/*
 * Runs on the IntentService worker thread, one intent at a time. A pushed message goes to the
 * googlepush plugin when Galnofen runs and the plugin says it can take it now; otherwise it is
 * posted as a notification. Registration results are sorted by their extras and passed to the
 * plugin. register only sends the request, and its answer arrives later through onHandleIntent.
 */
package galnofen.android.pushnotification.google;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.Galnofen;
import galnofen.android.plugins.GooglepushPlugin;
import galnofen.android.pushnotification.impl.google.Utility;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Google's push intents (registration results and messages) for Galnofen and hands them
 * to the googlepush plugin. A message that the plugin cannot handle now is posted as a notification;
 * its tap opens the game with the <code>galnofen+push</code> extra naming the message in
 * {@link #pendingPushIntents}.
 */
public class Service extends IntentService {
	private static final Logger log = new Logger(Service.class);
	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String CHANNEL = "galnofen.push";

	/**
	 * Static, so it lasts only as long as the process; entries are added in notify and never
	 * removed in this class.
	 */
	public static final Map<String, Intent> pendingPushIntents = new ConcurrentHashMap<String, Intent>();

	public Service() {
		super("GalnofenPush");
	}

	/**
	 * Asks Google's push service on the device for a registration; the result comes back to this
	 * service.
	 * @param senderIds the sender ids, separated by commas
	 */
	public static void register(Context context, String senderIds) {
		Intent intent = new Intent(ACTION_REGISTER);
		intent.setPackage(Utility.GSF_PACKAGE);
		// The app extra carries a PendingIntent that names this package to Google's push service.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderIds);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Galnofen galnofen = Galnofen.getInstance();
		GooglepushPlugin plugin = galnofen == null ? null : galnofen.getPlugin(GooglepushPlugin.class);
		try {
			if (ACTION_RECEIVE.equals(intent.getAction())) {
				// With Galnofen not running, plugin is null, so every message becomes a
				// notification.
				if (plugin != null && plugin.canHandlePmiFromReceiever()) {
					plugin.handlePmi(JsonHelper.fromBundle(intent.getExtras()));
				} else {
					notify(intent);
				}
			} else if (!ACTION_REGISTRATION.equals(intent.getAction())) {
				log.d("unknown push intent " + intent);
			} else if (plugin == null) {
				log.d("push registration result while Galnofen does not run");
			} else if (intent.getStringExtra("registration_id") != null) {
				plugin.onRegister(intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				plugin.onUnregister(plugin.getRegistrationId());
			} else if ("SERVICE_NOT_AVAILABLE".equals(intent.getStringExtra("error"))) {
				plugin.onRegisterError(intent.getStringExtra("error"));
			} else {
				plugin.onUnRecoverableError(intent.getStringExtra("error"));
			}
		} catch (JSONException e) {
			log.e(e);
		}
	}

	private void notify(Intent pushIntent) throws JSONException {
		// Its hashCode is both the notification id and the PendingIntent request code, so separate
		// messages get separate notifications whose extras are not merged.
		String id = UUID.randomUUID().toString();
		pendingPushIntents.put(id, pushIntent);
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		open.putExtra("galnofen+push", id);

		JSONObject json = JsonHelper.fromBundle(pushIntent.getExtras());
		CharSequence title = getApplicationInfo().loadLabel(getPackageManager());
		NotificationManager man = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		// Channels exist only from Android O; before that the notification is posted without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			man.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL);
		}
		// The text is read from galnofen.notification.message, which fromBundle parsed out of a
		// JSON string extra; if any step is missing, the text is empty.
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setAutoCancel(true)
				.setContentText(JsonHelper.traverse(json, "galnofen", "notification", "message").asString(""))
				.setContentIntent(PendingIntent.getActivity(this, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE));
		man.notify(id.hashCode(), builder.build());
	}
}
