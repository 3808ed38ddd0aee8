/*
 * Robolectric tests of the appstate plugin reached through AppStateModule, with the test server
 * answering its setAppState and getAppState calls. Each test calls start(), which launches the
 * game and registers one AppStateCallback. That callback turns every backup, restore and conflict
 * event into a string in heard and keeps the last conflict, and waits poll heard for an exact
 * string. Helpers read the plugin's SQLite file directly to check the journal of saved changes and
 * the appstate table of backed-up values. Other helpers post to the server as another device and
 * compute the checksum the server is expected to get.
 */
package com.bririfen.google.garfieldsAdventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import galnofen.android.Galnofen;
import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.appstate.AppState;
import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.AppStateConflict;
import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.extensions.AppStateModule;
import galnofen.android.plugins.AppstatePlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * AppState's jobs through the appstate plugin as Galnofen loads it (AppState's own calls refuse
 * while the application is not authorized).
 */
public class AppStateTest extends GameTestCase {
	/**
	 * Event strings in arrival order, e.g. "backup dora" or "restore nobody AppState not found". A
	 * backup error appends its class and message; a restore error appends only its message.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * The last conflict passed to onAppStateConflict; its restore and replace calls resolve it.
	 */
	private AppStateConflict conflict;
	private AppStateModule appState;

	@After
	public void clearEnvars() throws Exception {
		// Drops the limits the limits test installs, so later tests run without them.
		server.putEnvars("appstate", null);
	}

	@Test
	public void stateIsKeptInTheCacheUntilSavedThenStoredEncrypted() throws Exception {
		ActivityController<Garfield> game = start();
		// Set, unset and get work on a cache kept per owner; only save writes one owner's changes
		// to the journal table.
		appState.set("anna", "level", "3");
		appState.set("anna", "coins", "120");
		appState.set("anna", "hat", "red");
		appState.unset("anna", "hat");
		appState.set("bob", "level", "7");
		// %251s pads x to 251 characters, one over the 250 named in the message.
		assertRefused("Size of bio cannot be longer than 250", () -> appState.set("anna", "bio", String.format("%251s", "x")));
		assertRefused("Missing owner", () -> appState.set(null, "level", "1"));
		assertRefused("Missing name", () -> appState.get("anna", null));
		assertEquals("7", appState.get("bob", "level"));
		appState.save("anna");
		// The journal holds the value encoded, so the plain 120 must not appear.
		assertNotEquals("120", stored("journal", "anna", "coins"));

		// Destroying and relaunching drops the cache, so whatever is read afterwards came from
		// storage.
		game.pause().stop().destroy();
		start();
		assertEquals("120", appState.get("anna", "coins"));
		assertEquals(new HashSet<String>(Arrays.asList("level", "coins")), names("anna"));
		assertFalse(appState.containsName("anna", "hat"));
		// bob's value was never saved, and hat was unset before anna's save, so neither comes
		// back.
		assertFalse(appState.containsName("bob", "level"));
		try {
			// The static AppState call is expected to refuse a galnofen.-prefixed name, with the
			// IllegalArgumentException as cause.
			AppState.set("anna", "galnofen.level", "1");
			fail("a reserved name was taken");
		} catch (AppStateException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void backupsRunOneAfterAnotherAndApplyTheJournalSent() throws Exception {
		start();
		saved("carl", "level", "2");
		appState.set("dora", "level", "5");
		appState.set("dora", "pet", "cat");
		appState.save("dora");
		int calls = server.getCalls("setAppState").size();
		appState.backup("carl");
		appState.backup("dora");
		// Polls up to 100 times at 50 ms, about 5 s, for carl's request to reach the server. The
		// extra 200 ms then gives a second request time to show up if the backups were not queued.
		for (int i = 0; i < 100 && server.getCalls("setAppState").size() == calls; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals("dora's backup waits for carl's answer", calls + 1, server.getCalls("setAppState").size());

		await("backup dora");
		assertEquals(Arrays.asList("backup carl", "backup dora"), heard);
		JSONObject sent = lastParams("setAppState").getJSONObject("appState").getJSONObject("data");
		// level and pet, both saved for dora, go out in one data object.
		assertEquals(2, sent.length());
		assertEquals("cat", sent.getString("pet"));
		// After a successful backup the row has left the journal table and sits in the appstate
		// table.
		assertEquals("no row", stored("journal", "dora", "pet"));
		assertNotEquals("no row", stored("appstate", "dora", "pet"));
	}

	@Test
	public void restoreIsDoneOrTellsAConflictOrAnUnknownAppState() throws Exception {
		start();
		appState.restore("nobody");
		// An owner with no server copy ends the restore with "AppState not found".
		await("restore nobody AppState not found");

		backedUp("erin", "level", "4");
		appState.restore("erin");
		await("restore erin");

		saved("erin", "level", "5");
		appState.restore("erin");
		// A restore over unsent saved changes is a conflict carrying the server's copy; the local
		// value stays until the conflict is resolved.
		await("conflict erin");
		assertEquals("{\"level\":\"4\"}", conflict.getData().toString());
		assertEquals("5", appState.get("erin", "level"));
	}

	@Test
	public void limitsOfTheEnvarsHoldForNewNamesAndValues() throws Exception {
		// At most 4 characters per name, 3 per value, and 2 names per owner.
		server.putEnvars("appstate", new JSONObject("{limits: {rowCount: 2, nameSize: 4, valueSize: 3}}"));
		Galnofen.setCallback((UnauthorizedAccessCallback) () -> heard.add("start-up call answered"));
		start();
		await("start-up call answered");
		appState.set("fay", "hp", "100");
		assertRefused("Size of hp cannot be longer than 3", () -> appState.set("fay", "hp", "1000"));
		assertRefused("Size of speed cannot be longer than 4", () -> appState.set("fay", "speed", "1"));
		appState.set("fay", "mp", "50");
		// A third name breaks the two-row limit; updating mp next adds no row, and unsetting hp
		// frees one for xp.
		assertRefused("Size of record cannot be longer than 2", () -> appState.set("fay", "xp", "1"));
		appState.set("fay", "mp", "60");
		appState.unset("fay", "hp");
		appState.set("fay", "xp", "1");
		assertEquals(new HashSet<String>(Arrays.asList("mp", "xp")), names("fay"));
	}

	@Test
	public void backupSendsTheChangesSavedSinceTheLastOneAndItsChecksum() throws Exception {
		start();
		backedUp("gus", "level", "1");
		saved("gus", "coins", "5");
		appState.backup("gus");
		// backedUp already heard one "backup gus", so a second one marks this backup's end.
		waitFor("the second backup", () -> Collections.frequency(heard, "backup gus") == 2);
		JSONObject params = lastParams("setAppState");
		// Only coins, saved after the first backup, is sent.
		assertEquals("{\"coins\":\"5\"}", params.getJSONObject("appState").getString("data"));
		// The checksum is of the state the server already holds, name and value joined: level1.
		assertEquals(sha1("level1"), params.getString("appChecksum"));

		appState.unset("gus", "level");
		appState.set("gus", "armor", "red");
		appState.save("gus");
		appState.restore("gus");
		await("conflict gus");
		// After unsetting level and setting armor, the local state is armor red and coins 5; the
		// expected checksum joins them in name order.
		assertEquals(sha1("armorredcoins5"), lastParams("getAppState").getString("appChecksum"));
	}

	@Test
	public void conflictTakesTheServerCopyOrReplacesItWithTheLocalData() throws Exception {
		start();
		backedUp("hal", "level", "1");
		// The server copy changes behind this device, so the next restore conflicts with the
		// unsent coins.
		otherDeviceReplaces("hal", "{level: '5', hat: 'blue'}");
		saved("hal", "coins", "8");
		appState.restore("hal");
		await("conflict hal");
		// Comes from the deviceName header that otherDeviceReplaces sends.
		assertEquals("tablet", conflict.getDeviceName());
		assertTrue(conflict.getLastModified().getTime() > 0);
		// restore takes the server copy: coins 8 is dropped, and level and hat arrive.
		conflict.restore();
		assertEquals("restore hal", heard.get(heard.size() - 1));
		assertEquals(new HashSet<String>(Arrays.asList("level", "hat")), names("hal"));
		assertEquals("5", appState.get("hal", "level"));

		saved("hal", "coins", "9");
		otherDeviceReplaces("hal", "{level: '6'}");
		heard.clear();
		appState.restore("hal");
		await("conflict hal");
		// replace sends the local data; until its restore event arrives, a backup of the same
		// owner is refused.
		conflict.replace();
		assertRefused("AppState restore in progress", () -> appState.backup("hal"));
		await("restore hal");
		appState.restore("hal");
		waitFor("the restore", () -> Collections.frequency(heard, "restore hal") == 2);
		// The restore after replacing meets no conflict, and this device's coins 9 survives.
		assertEquals("9", appState.get("hal", "coins"));
	}

	@Test
	public void removedNameStaysGoneWhenARestoreAppliesTheJournal() throws Exception {
		start();
		appState.set("ivy", "hat", "red");
		// hat, still in the cache, is saved and backed up along with level here.
		backedUp("ivy", "level", "1");
		// The server copy now differs from what this device backed up, so the next backup fails
		// its checksum.
		otherDeviceReplaces("ivy", "{level: '1'}");
		appState.unset("ivy", "hat");
		appState.save("ivy");
		appState.backup("ivy");
		await("backup ivy AppStateBackupConflictException CONFLICT/APPSTATE_CHECKSUM");
		appState.restore("ivy");
		await("restore ivy");
		// The restore applies the journal's removal of hat, leaving only level in both the cache
		// and the appstate table.
		assertEquals(Collections.singleton("level"), names("ivy"));
		assertEquals("no row", stored("appstate", "ivy", "hat"));
		saved("ivy", "level", "2");
		heard.clear();
		appState.backup("ivy");
		await("backup ivy");
	}

	@Test
	public void aLockHeldPastItsTimeoutEndsTheCallInATimeout() throws Exception {
		start();
		saved("kim", "level", "1");
		appState.set("kim", "coins", "3");
		// Reads the plugin's private rwlock by reflection, using the module instance as the
		// AppstatePlugin that holds it.
		Field field = AppstatePlugin.class.getDeclaredField("rwlock");
		field.setAccessible(true);
		ReentrantReadWriteLock lock = (ReentrantReadWriteLock) field.get(appState);
		CountDownLatch done = new CountDownLatch(1);
		// This thread keeps a read lock until done is counted down, and unlocks in finally either
		// way.
		new Thread(() -> {
			lock.readLock().lock();
			try {
				done.await();
			} catch (InterruptedException e) {
			} finally {
				lock.readLock().unlock();
			}
		}).start();
		waitFor("another reader", () -> lock.getReadLockCount() == 1);
		// While the other reader holds on, both a get and a save are expected to give up with this
		// message.
		assertRefused("Unable to lock for reading / writing", () -> appState.get("kim", "hat"));
		assertRefused("Unable to lock for reading / writing", () -> appState.save("kim"));
		done.countDown();
		// Once the lock is released, the coins set before the block is still cached and gets
		// saved.
		appState.save("kim");
		assertNotEquals("no row", stored("journal", "kim", "coins"));
		assertEquals("1", appState.get("kim", "level"));
	}

	private ActivityController<Garfield> start() throws Exception {
		ActivityController<Garfield> game = launch();
		appState = AppStateModule.getModule();
		// Registered after launch, so events fired before this point are not recorded.
		Galnofen.setCallback(new AppStateCallback() {

			@Override
			public void onAppStateBackup(String owner, AppStateBackupException e) {
				heard.add("backup " + owner + (e == null ? "" : " " + e.getClass().getSimpleName() + " " + e.getMessage()));
			}

			@Override
			public void onAppStateRestore(String owner, AppStateRestoreException e) {
				heard.add("restore " + owner + (e == null ? "" : " " + e.getMessage()));
			}

			@Override
			public void onAppStateConflict(String owner, AppStateConflict appStateConflict) {
				conflict = appStateConflict;
				heard.add("conflict " + owner);
			}
		});
		return game;
	}

	/**
	 * save writes every unsaved change of the owner, not only this name.
	 */
	private void saved(String owner, String name, String value) throws AppStateException {
		appState.set(owner, name, value);
		appState.save(owner);
	}

	/**
	 * Sets, saves and backs up a value of an owner not backed up before.
	 */
	private void backedUp(String owner, String name, String value) throws AppStateException {
		saved(owner, name, value);
		appState.backup(owner);
		// await matches any matching string already in heard, so this is only right for an owner
		// with no earlier backup event.
		await("backup " + owner);
	}

	private void await(String event) {
		// Matches whole strings, so an event with an error suffix never satisfies a wait for the
		// bare event.
		waitFor(event, () -> heard.contains(event));
	}

	private Set<String> names(String owner) throws AppStateException {
		Set<String> names = new HashSet<String>();
		for (Iterator<String> i = appState.getNames(owner); i.hasNext();) {
			names.add(i.next());
		}
		return names;
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when an AppStateException carries exactly this message; any other exception
	 * escapes and fails the test.
	 */
	private static void assertRefused(String message, Call call) throws Exception {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (AppStateException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * @return the value stored for a name, as it is in the database
	 */
	private static String stored(String table, String owner, String name) {
		// The file is named after the application's package; the cursor and the database are
		// closed whatever the query returns.
		SQLiteDatabase db = application().openOrCreateDatabase("GalnofenAppState-" + application().getPackageName() + ".db", Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery("select value from " + table + " where owner = ? and name = ?", new String[] { owner, name })) {
			// Gives the marker "no row" rather than null, so asserts can tell an absent row from a
			// stored value.
			return c.moveToFirst() ? c.getString(0) : "no row";
		} finally {
			db.close();
		}
	}

	private static JSONObject lastParams(String method) throws Exception {
		List<JSONObject> calls = server.getCalls(method);
		// Each recorded call keeps its request under params; the last entry is the latest call of
		// that method.
		return calls.get(calls.size() - 1).getJSONObject("params");
	}

	/**
	 * Another device of the owner puts its data in place of the server's copy.
	 */
	private static void otherDeviceReplaces(String owner, String data) throws Exception {
		// Setting replace to true puts this data in place of the server's copy.
		JSONObject params = new JSONObject().put("owner", owner).put("replace", true).put("appState", new JSONObject().put("data", new JSONObject(data)));
		HttpURLConnection connection = (HttpURLConnection) new URL(Galnofen.getInstance().getGalnofenContext().getServerUrl() + "setAppState").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(new JSONObject().put("header", new JSONObject().put("deviceName", "tablet")).put("params", params).toString()
				.getBytes(StandardCharsets.UTF_8));
		// Fails at once if the server rejects the write, before the test relies on it.
		assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
	}

	private static String sha1(String text) throws Exception {
		// Signum 1 reads the digest as unsigned, and %040x pads it to 40 hex digits so leading
		// zero bytes are kept.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))));
	}
}
