/*
 * Tests the Google Analytics plugin with settings and server envars updates. Hits are not sent but
 * read back from GA's dry-run log lines, captured through ShadowLog. Each test launches the game
 * with the envars it needs, waits until the plugin holds them, then triggers screens, events,
 * purchases, opt-out or broadcasts. hits parses each logged hit into a parameter map and filters
 * it by "key=value" pairs; waitForHit returns the oldest match.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.bririfen.google.garfieldsAdventures.GameTestCase;
import com.amazon.device.iap.PurchasingService;
import com.bririfen.google.garfieldsAdventures.Garfield;
import com.bririfen.google.garfieldsAdventures.galnofen.GarfieldGalnofenWrapper;
import com.google.android.gms.analytics.CampaignTrackingService;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.util.Logger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The Google Analytics plugin as Galnofen loads it from the settings (tracking id, dry run),
 * with the envars update the server sends. GA sends nothing here: its dry run logs each hit.
 */
public class GoogleanalyticsPluginTest extends GameTestCase {

	/**
	 * Launches the game with the server sending the plugin that envars update, and waits for it.
	 */
	private static ActivityController<Garfield> launch(String update) throws Exception {
		// The envars are put on the server before launch, and debug logging for GAv4 lets the
		// dry-run lines reach ShadowLog.
		JSONObject envars = new JSONObject(update);
		server.putEnvars("googleanalytics", envars);
		ShadowLog.setLoggable("GAv4", Log.DEBUG);
		ActivityController<Garfield> controller = launch();
		// The launch counts as done once every key of the update is present in the plugin's
		// envars.
		waitFor("the envars update", () -> {
			for (Iterator<String> keys = envars.keys(); keys.hasNext();) {
				if (!plugin().getEnvars().has(keys.next())) {
					return false;
				}
			}
			return true;
		});
		return controller;
	}

	private static GoogleanalyticsPlugin plugin() {
		return Galnofen.getInstance().getPlugin(GoogleanalyticsPlugin.class);
	}

	private static GoogleAnalytics analytics() {
		return GoogleAnalytics.getInstance(application());
	}

	/**
	 * @return the hits GA's dry run would have sent that hold the params ("key=value ...", "key="
	 *         for none), oldest first
	 */
	private static List<Map<String, String>> hits(String params) {
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		for (String message : logged("GAv4", "Dry run enabled. Would have sent hit: ")) {
			Map<String, String> hit = new HashMap<String, String>();
			for (String param : message.substring(message.indexOf("hit: ") + 5).split(", ")) {
				// Parameters are split on ", ", and then on the first "=" only, so values keep any
				// later "=".
				hit.put(param.split("=", 2)[0], param.split("=", 2)[1]);
			}
			boolean holds = true;
			for (String param : params.split(" ")) {
				// A missing key counts as "". So "t=screenview sc=" matches screenview hits whose
				// sc is empty or absent.
				holds &= param.split("=", 2)[1].equals(hit.getOrDefault(param.split("=", 2)[0], ""));
			}
			if (holds) {
				hits.add(hit);
			}
		}
		return hits;
	}

	private static Map<String, String> waitForHit(String params) {
		waitFor("a hit with " + params, () -> !hits(params).isEmpty());
		// The list is rebuilt after the wait, so this is the oldest matching hit.
		return hits(params).get(0);
	}

	private static List<String> logged(String tag, String start) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	@Test
	public void trackerIsMadeFromTheSettingsAndFollowsTheEnvarsUpdate() throws Exception {
		// debug, a 60-second dispatch interval and a 100 sample rate are checked below through the
		// log level, the logged dispatch period and the sf of an event hit.
		Garfield garfield = launch("{\"debug\":true,\"dispatchInterval\":60,\"sampleRate\":100}").get();
		Map<String, String> first = waitForHit("t=screenview sc=");
		assertEquals("UA-00000000-1", first.get("tid"));
		assertEquals("Garfield's Adventures", first.get("an"));
		assertEquals("1.0", first.get("av"));
		// The first screen hit carries no sample rate; the event reported after the update carries
		// "100.0".
		assertNull(first.get("sf"));
		assertTrue(analytics().isDryRunEnabled());

		assertEquals(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE, analytics().getLogger().getLogLevel());
		assertEquals(1, logged("GAv4", "setLocalDispatchPeriod (sec): 60").size());
		AppEvents.report("moreapps", null, garfield);
		assertEquals("100.0", waitForHit("ec=moreapps").get("sf"));
	}

	@Test
	public void initNeedsATrackingIdAndSetsTheExceptionReporterWhenAsked() throws Exception {
		launch();
		// A new plugin attached with empty settings has no tracking id, so init must throw.
		GoogleanalyticsPlugin plugin = new GoogleanalyticsPlugin();
		plugin.attach(Galnofen.getInstance().getGalnofenContext(), Galnofen.getInstance().getGalnofenServices(), new JSONObject());
		try {
			plugin.init();
			fail("init without a tracking id");
		} catch (RuntimeException e) {
		}

		// The previous default handler is kept and restored in finally, so later tests do not
		// inherit GA's ExceptionReporter.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertFalse(handler instanceof ExceptionReporter);
		plugin.attach(Galnofen.getInstance().getGalnofenContext(), Galnofen.getInstance().getGalnofenServices(),
				new JSONObject("{\"trackingId\":\"UA-00000000-1\",\"trackUncaughtExceptions\":true}"));
		try {
			plugin.init();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void eventsBecomeGaEventsWithTheirMappedDimensionsAndMetrics() throws Exception {
		// level maps to custom dimension 1 and score to custom metric 2, giving cd1 and cm2.
		Garfield garfield = launch("{\"dimensions\":{\"level\":1},\"metrics\":{\"score\":2}}").get();
		Map<String, String> params = new HashMap<String, String>();
		params.put("level", "3");
		params.put("score", "1200");
		AppEvents.report("moreapps", params, garfield);
		params.put("score", "lots");
		params.remove("level");
		// A second event's score of "lots" is not a number, so it sends no cm2 and logs one
		// invalid-metric line.
		AppEvents.report("Offers", params, garfield);

		Map<String, String> moreapps = waitForHit("ec=moreapps");
		assertEquals("event", moreapps.get("t"));
		// The event name is used for category, action and label alike.
		assertEquals("moreapps moreapps moreapps", moreapps.get("ec") + " " + moreapps.get("ea") + " " + moreapps.get("el"));
		assertEquals("3", moreapps.get("cd1"));
		assertEquals("1200.0", moreapps.get("cm2"));
		assertFalse(waitForHit("ec=Offers").containsKey("cm2"));
		assertEquals(1, logged(Logger.TAG, "GoogleanalyticsPlugin: invalid metric : score").size());
	}

	@Test
	public void aCompletedPurchaseSendsATransactionAndItsItem() throws Exception {
		// Installs Amazon's store package so that the Amazon purchase completes.
		PackageInfo amazonStore = new PackageInfo();
		amazonStore.packageName = "com.amazon.venezia";
		shadowOf(application().getPackageManager()).installPackage(amazonStore);
		launch("{\"trackIap\":true}");
		PurchasingService.recordPurchase("garfield.10000cookies");
		GarfieldGalnofenWrapper.buyCookiesCallback1();

		Map<String, String> transaction = waitForHit("t=transaction");
		Map<String, String> item = waitForHit("t=item");
		// Both hits share the transaction id, and the item carries name, SKU, category, price,
		// quantity 1 and currency.
		assertEquals(transaction.get("ti"), item.get("ti"));
		assertEquals("amazoniap 0.99 USD", transaction.get("ta") + " " + transaction.get("tr") + " " + transaction.get("cu"));
		assertEquals("10000Cookies garfield.10000cookies cookies 0.99 1 USD", item.get("in") + " " + item.get("ic") + " " + item.get("iv")
				+ " " + item.get("ip") + " " + item.get("iq") + " " + item.get("cu"));
	}

	@Test
	public void gameActivitySendsItsScreenAStopStartsASessionAndDestroyDispatches() throws Exception {
		ActivityController<Garfield> game = launch("{}");
		assertEquals("Garfield", waitForHit("t=screenview sc=").get("cd"));

		// Counting first makes the +1 show that stopping the activity sent exactly one "start"
		// screen hit.
		int stops = hits("t=screenview sc=start").size();
		game.pause().stop();
		waitFor("the stop's hit", () -> hits("t=screenview sc=start").size() == stops + 1);
		game.destroy();
		waitFor("the dispatch", () -> !logged("GAv4", "Dispatching local hits").isEmpty());
	}

	@Test
	public void optOutFollowsTheUsersChoiceOnLoadAndOnChange() throws Exception {
		launch("{}");
		assertFalse(analytics().getAppOptOut());
		// Turning usage tracking opt-out on reaches GA at once.
		Galnofen.getInstance().getGalnofenServices().getOptOut().setUsageTracking(true);
		assertTrue(analytics().getAppOptOut());

		closeGame();
		// GA's own flag is reset before relaunch, so a true value after launch must come from the
		// user's kept choice.
		analytics().setAppOptOut(false);
		launch("{}");
		assertTrue("the kept choice, on load", analytics().getAppOptOut());
	}

	@Test
	public void optOutIsNotSetWithoutSupportOptOut() throws Exception {
		launch("{\"supportOptOut\":false}");
		Galnofen.getInstance().getGalnofenServices().getOptOut().setUsageTracking(true);
		// With supportOptOut false, the user's choice is not passed to GA.
		assertFalse(analytics().getAppOptOut());
	}

	@Test
	public void installReferrerBroadcastReachesGaCampaignTracking() throws Exception {
		launch("{}");
		application().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=play&utm_campaign=garfield"));
		// idle() runs the broadcast receivers before the started service is checked.
		idle();

		Intent campaign = shadowOf(application()).getNextStartedService();
		assertEquals(CampaignTrackingService.class.getName(), campaign.getComponent().getClassName());
		// The referrer string is handed on unchanged to CampaignTrackingService.
		assertEquals("utm_source=play&utm_campaign=garfield", campaign.getStringExtra("referrer"));
	}
}
