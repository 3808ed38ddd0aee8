/*
 * Robolectric tests that drive the push plugin with the intents a push service would send. The
 * setup installs a fake package named GSF and sets a callback that writes each register and
 * unregister event into heard. Each test then launches the game and feeds REGISTRATION or RECEIVE
 * intents to Service through deliver. It checks the result in the REGISTER requests the app
 * started, the calls the test server got, the plugin's store, the game's saved totals, the latest
 * alert dialog and the log. Server round trips are awaited with waitFor.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.bririfen.google.garfieldsAdventures.Garfield;
import com.bririfen.google.garfieldsAdventures.GameTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.Service;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;
import galnofen.server.GalnofenServer;
import galnofen.server.PushApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class GooglepushPluginTest extends GameTestCase {
	/**
	 * Package of the push service; the removal test shows the plugin is left out when it is not
	 * installed.
	 */
	private static final String GSF = "com.google.android.gsf";
	/**
	 * Callback events in arrival order, as "register <token> <error message>" or "unregister
	 * <token> <error>", with null parts printed as "null".
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void installGooglePushService() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GSF;
		shadowOf(application().getPackageManager()).installPackage(gsf);
		Galnofen.setCallback(new GooglePushNotificationCallback() {
			public void onGooglePushRegister(String pushToken, GooglePushRegistrationException error) {
				// Only the message of a registration error is kept, so a failed registration reads
				// "register null ACCOUNT_MISSING".
				heard.add("register " + pushToken + " " + (error == null ? null : error.getMessage()));
			}

			public void onGooglePushUnregister(String pushToken, GalnofenException error) {
				heard.add("unregister " + pushToken + " " + error);
			}
		});
	}

	@Test
	public void registersForTheSenderIdsSendsTheTokenThenUnregisters() throws Exception {
		launch();
		// The first REGISTER the launch started goes to the push service package and carries the
		// sender ids joined by a comma.
		Intent request = registerRequests().get(0);
		assertEquals(GSF, request.getPackage());
		assertEquals("100000000001,100000000002", request.getStringExtra("sender"));

		deliver("REGISTRATION", "registration_id", "APA91b-first");
		assertEquals("APA91b-first", plugin().getRegistrationId());
		// The store keeps the token under "setPushToken" until the server accepts it, so the entry
		// turning null means the call succeeded; header then reads that last call.
		waitFor("the token accepted", () -> store("setPushToken") == null);
		assertEquals("APA91b-first", PushApi.getPushToken(header("setPushToken")));

		// The push service reports an unregistration as an "unregistered" extra naming this app's
		// package.
		deliver("REGISTRATION", "unregistered", application().getPackageName());
		assertNull(plugin().getRegistrationId());
		waitFor("the token dropped", () -> store("unsetPushToken") == null);
		assertNull(PushApi.getPushToken(header("unsetPushToken")));
		assertEquals("[register APA91b-first null, unregister APA91b-first null]", heard.toString());
	}

	@Test
	public void messagesWhileTheGameRunsGrantProductsAndRouteMethodLinks() {
		launch();
		// The source extra picks the dialog message ("console" gives the congratulation, "tapjoy"
		// the offer text), while product and qty pick the reward, so 50 + 20 cookies total 70.
		deliver("RECEIVE", "source", "console", "product", "pointsCookies", "qty", "50");
		assertDialog("You have just earned 50 cookies", "Congragulations");
		deliver("RECEIVE", "source", "console", "product", "pointsLasagna", "qty", "3");
		assertDialog("You have just earned 3 lasagnas", "Congragulations");
		deliver("RECEIVE", "source", "tapjoy", "product", "pointsCookies", "qty", "20");
		assertDialog("You have just earned 20 cookies", "Completed Tapjoy offer");
		assertEquals(70, total("TotalPookyCoins"));
		assertEquals(3, total("Lasagnas"));

		List<Uri> methods = new ArrayList<Uri>();
		// A link whose host is "bonus" is routed to this handler with its full Uri, query
		// included.
		Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler("bonus", methods::add);
		deliver("RECEIVE", "galnofen", "{\"notification\":{\"link\":\"galnofen://bonus?qty=5\"}}");
		assertEquals("5", methods.get(0).getQueryParameter("qty"));
	}

	@Test
	public void pushWhileTheGameIsClosedIsNotifiedAndItsTapGrantsInTheOpenedGame() {
		// The game is fully closed before the push arrives, so it becomes a system notification
		// and grants nothing yet.
		launch().pause().stop().destroy();
		deliver("RECEIVE", "galnofen", "{\"notification\":{\"message\":\"Free cookies\"}}", "source", "console",
				"product", "pointsCookies", "qty", "50");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE));
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Free cookies", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, total("TotalPookyCoins"));

		// Opening the game with the notification's saved intent clears the notification and grants
		// the reward with the same dialog as while running.
		ActivityController<Garfield> game = Robolectric.buildActivity(Garfield.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		assertEquals(0, notifications.size());
		assertEquals(50, total("TotalPookyCoins"));
		assertDialog("You have just earned 50 cookies", "Congragulations");
		game.pause().stop().destroy();
	}

	@Test
	public void deviceWithoutGooglePushServiceLeavesThePluginOut() {
		shadowOf(application().getPackageManager()).removePackage(GSF);
		launch();
		assertNull(plugin());
		assertTrue(logged("Device does not have package " + GSF));
	}

	@Test
	public void tokenIsKeptUntilAcceptedAndSentAgainOnTheNextStartWithoutRegisteringAgain() throws Exception {
		// The server refuses setPushToken, so the token must stay in the store.
		server.setAnswer("setPushToken", request -> {
			throw new GalnofenServer.ApiError("SERVER_ERROR", "unavailable");
		});
		launch();
		deliver("REGISTRATION", "registration_id", "APA91b-kept");
		waitFor("the refusal", () -> logged("setPushToken api fail"));
		assertEquals("APA91b-kept", store("setPushToken"));
		closeGame();

		PushApi.register(server);
		// Drains the requests started so far, so the check after the next launch sees only its own
		// REGISTER requests.
		registerRequests();
		launch();
		// A kept token means the new start sends it again without asking the push service for a
		// new one.
		assertTrue(registerRequests().isEmpty());
		waitFor("the token accepted", () -> store("setPushToken") == null);
		assertEquals("APA91b-kept", PushApi.getPushToken(header("setPushToken")));
	}

	@Test
	public void noSenderIdsIsLogged() throws Exception {
		// An empty senderIds array makes registration fail; the finally clears the override so
		// other tests see the default envars.
		server.putEnvars("googlepush", new JSONObject().put("senderIds", new JSONArray()));
		try {
			launch();
			waitFor("the logged error", () -> logged("Cannot Register GCM:java.lang.IllegalArgumentException: No senderIds"));
		} finally {
			server.putEnvars("googlepush", null);
		}
	}

	@Test
	public void registrationErrorsRetryAfterAGrowingBackoffOrAreReported() {
		launch();
		// Drains the launch's REGISTER so that only the retry is counted.
		registerRequests();
		deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		// The first retry waits 3000 ms: nothing at 2900 ms, one REGISTER once 100 ms more have
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(registerRequests().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, registerRequests().size());

		// Ten more failures make eleven in all, each logging the delay of its retry.
		for (int i = 0; i < 10; i++) {
			deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		}
		List<String> backoffs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains("task googlePushRetry runs in")) {
				// Keeps only the digits, so "task googlePushRetry runs in 3000" becomes "3000".
				backoffs.add(item.msg.replaceAll("\\D", ""));
			}
		}
		// The delay grows by 3000 ms per failure and is capped at 30000, so the tenth and eleventh
		// failures both wait 30000.
		assertEquals("[3000, 6000, 9000, 12000, 15000, 18000, 21000, 24000, 27000, 30000, 30000]", backoffs.toString());

		// ACCOUNT_MISSING is not retried but reported to the callback with a null token.
		deliver("REGISTRATION", "error", "ACCOUNT_MISSING");
		assertEquals("[register null ACCOUNT_MISSING]", heard.toString());
	}

	/**
	 * Extras come as key, value pairs. The intent runs through create, handleIntent and destroy of
	 * Service on the calling thread, so its effects are visible when this returns.
	 */
	private static void deliver(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		Robolectric.buildIntentService(Service.class, intent).create().handleIntent().destroy();
	}

	/**
	 * Consumes every service the app started since the last call and keeps the REGISTER ones, so a
	 * second call returns only newer requests.
	 */
	private static List<Intent> registerRequests() {
		List<Intent> requests = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(application()).getNextStartedService()) != null;) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
				requests.add(intent);
			}
		}
		return requests;
	}

	private static GooglepushPlugin plugin() {
		return Galnofen.getInstance().getPlugin(GooglepushPlugin.class);
	}

	/**
	 * The plugin's own entry under key in the shared store; it fails if the plugin is absent.
	 */
	private static Object store(String key) {
		return Galnofen.getInstance().getGalnofenServices().getStore().get(key, plugin());
	}

	/**
	 * Header of the last call of method the server received; it fails with an index error when
	 * there was none.
	 */
	private static JSONObject header(String method) throws JSONException {
		List<JSONObject> calls = server.getCalls(method);
		return calls.get(calls.size() - 1).getJSONObject("header");
	}

	/**
	 * Game totals saved in the cocos2dx user defaults, 0 when never written.
	 */
	private static int total(String key) {
		return application().getSharedPreferences("cocos2dx.userdefaults", Context.MODE_PRIVATE).getInt(key, 0);
	}

	private static void assertDialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// Dismissed so the next delivery's dialog is checked on its own.
		dialog.dismiss();
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Matches a substring of any log message, or exactly the message of a logged
			// throwable.
			if (item.msg.contains(text) || (item.throwable != null && text.equals(item.throwable.getMessage()))) {
				return true;
			}
		}
		return false;
	}
}
