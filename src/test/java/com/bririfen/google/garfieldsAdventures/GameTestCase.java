/*
 * Base class for tests that start the game: the Galnofen server is started once per test class,
 * the Garfield activity is launched in Robolectric, and helpers drive the main looper, wait on
 * conditions, read native calls from the log and switch the network. Each launched activity is
 * kept in a static list, and any still alive is destroyed after the test, so the next test starts
 * with the game closed.
 */
package com.bririfen.google.garfieldsAdventures;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bririfen.google.garfieldsAdventures.galnofen.ShadowGarfieldGalnofenWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import galnofen.server.GalnofenServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the game as a player would start it: the Galnofen server stand-in listening, then the
 * Garfield activity launched in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
	/**
	 * Started once for each test class and shared by its tests, which is why tests count server
	 * calls before they act.
	 */
	protected static GalnofenServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GalnofenServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Static because launch is static; closeGame empties it after every test.
	 */
	private static final List<ActivityController<Garfield>> launched = new ArrayList<ActivityController<Garfield>>();

	/**
	 * Closes the game, as its player would, after each test.
	 */
	@After
	public void closeGame() {
		for (ActivityController<Garfield> controller : launched) {
			// Tests may have closed a game themselves, so only controllers not yet destroyed are
			// taken down.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		launched.clear();
	}

	protected static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	protected static ActivityController<Garfield> launch() {
		// Setting the showlog system property sends Robolectric's log to standard output.
		if (System.getProperty("showlog") != null) { ShadowLog.stream = System.out; }
		shadowOf(application()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// setup() takes the activity through create, start and resume. idle() then runs the tasks
		// those steps posted to the main looper.
		ActivityController<Garfield> controller = Robolectric.buildActivity(Garfield.class).setup();
		launched.add(controller);
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, failing after 30 seconds.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The condition is checked after each idle() and before the deadline test, so it always
		// gets at least one check. fail() throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The 20 ms sleep lets other threads, such as server calls, make progress between
				// runs of the looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * @return the calls that reached the game's native side, oldest first
	 */
	protected static List<String> nativeCalls() {
		List<String> calls = new ArrayList<String>();
		// Each log line under the shadow wrapper's tag is one native call, for example
		// "enableOperation()".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowGarfieldGalnofenWrapper.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	protected static void waitForNativeCall(String call) {
		waitFor(call, () -> nativeCalls().contains(call));
	}

	/**
	 * Switches the device's network on or off, as Android announces it.
	 */
	protected static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi network; offline means no active network at all.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast and the idle() that follows let receivers hear of the change before
		// setOnline returns.
		application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}
}
