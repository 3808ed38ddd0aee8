/*
 * Tests the game's start through Galnofen: which plugins get loaded, the app-launch callback
 * across two launches, refused authorization, and the network status the game sees. Each test
 * launches the Garfield activity through GameTestCase and checks Galnofen's state, its callbacks,
 * or the calls recorded by the shared server.
 */
package com.bririfen.google.garfieldsAdventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bririfen.google.garfieldsAdventures.galnofen.GarfieldGalnofenWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.app.AppLaunchCallback;
import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.appstate.AppState;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.core.exception.ApplicationNotAuthorizedException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class GameStartTest extends GameTestCase {

	@Test
	public void startLoadsEveryPluginOfTheSettingsOrLeavesItOut() throws Exception {
		// The server is shared by the class, so only the appLaunch calls made by this launch are
		// counted.
		int calls = server.getCalls("appLaunch").size();
		launch();

		assertTrue(Galnofen.isReady());
		JSONObject plugins = Galnofen.getInstance().getGalnofenContext().getSettings().getJSONObject("plugins");
		for (Iterator<String> names = plugins.keys(); names.hasNext();) {
			String name = names.next();
			// The settings key is turned into a class name, so "crashreport" becomes
			// galnofen.android.plugins.CrashreportPlugin. If no such class exists, Class.forName
			// throws and the test fails.
			String className = "galnofen.android.plugins." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Plugin";
			Object plugin = Galnofen.getInstance().getPlugin(Class.forName(className));
			// A plugin passes if it was loaded, or if a log message ends with the note that it was
			// left out.
			assertTrue(name + " is loaded or logged as left out", plugin instanceof BasePlugin || logged("plugin " + name + " (" + className + ") left out"));
		}
		waitFor("the start-up call", () -> server.getCalls("appLaunch").size() == calls + 1);
	}

	@Test
	public void appLaunchTellsTheFirstLaunchThenThePreviousOne() {
		final List<long[]> launches = new ArrayList<long[]>();
		// Each launch is stored as {current, previous, firstLaunch as 1 or 0}.
		AppLaunchCallback callback = (current, previous, firstLaunch) -> launches.add(new long[] { current, previous, firstLaunch ? 1 : 0 });
		Galnofen.setCallback(callback);
		ActivityController<Garfield> first = launch();
		assertEquals(1, launches.size());
		assertEquals(1, launches.get(0)[2]);

		first.pause().stop().destroy();
		assertFalse(Galnofen.isReady());
		Galnofen.setCallback(callback);
		launch();
		assertEquals(2, launches.size());
		assertEquals(0, launches.get(1)[2]);
		// The second launch's previous time must be the first launch's current time.
		assertEquals(launches.get(0)[0], launches.get(1)[1]);
	}

	@Test
	public void refusedAuthorizationDeniesAccessAndAppState() {
		final List<String> denied = new ArrayList<String>();
		Galnofen.setCallback((UnauthorizedAccessCallback) () -> denied.add("denied"));
		launch();
		// The denial arrives after the launch, so the test runs the looper until the callback has
		// been called.
		waitFor("the access denial", () -> denied.size() == 1);

		assertFalse(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
		try {
			AppState.get("player", "level");
			fail("AppState answered while the application is not authorized");
		} catch (AppStateException e) {
			// AppState wraps the refusal, so the test checks the cause rather than the exception
			// itself.
			assertTrue(e.getCause() instanceof ApplicationNotAuthorizedException);
		}
	}

	@Test
	public void gameHearsTheNetworkStatusWhenRegisteredAndWhenItChanges() {
		launch();
		assertTrue("online at start", GarfieldGalnofenWrapper.hasOffers());

		setOnline(false);
		assertFalse(GarfieldGalnofenWrapper.hasOffers());
		setOnline(true);
		assertTrue(GarfieldGalnofenWrapper.hasOffers());
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
			// Matches on the end of the message, unlike the prefix match in CrashReportTest,
			// because the left-out note ends the log line.
			if (item.msg.endsWith(message)) {
				return true;
			}
		}
		return false;
	}
}
