/*
 * Tests that the crashreport plugin reads its logcat settings from the server's envars, and that a
 * crash is either sent to the server or saved and sent at the next start. Each test launches the
 * game, makes a thread die of an uncaught exception, and then reads the results in several places:
 * the server's recorded reportCrash calls, the plugin's SQLite table and the Galnofen log. Every
 * test runs with a default handler that records the crashes handed on to it, and the handler in
 * place before the test is put back afterwards.
 */
package com.bririfen.google.garfieldsAdventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.crashreport.CrashReportCallback;
import galnofen.android.crashreport.impl.CrashReport;
import galnofen.android.util.Logger;
import galnofen.server.AppDataApi;
import galnofen.server.GalnofenServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Crash reports through the crashreport plugin as Galnofen loads it. CrashReport keeps its logcat
 * settings, and CrashHandler the one report a process sends at a crash, in static fields: the tests
 * run in name order, the one whose crash is sent last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashReportTest extends GameTestCase {
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * The crashing threads write to this list, and the test thread reads it.
	 */
	private final List<String> handedOn = new CopyOnWriteArrayList<String>();

	/**
	 * The handler a crash is handed on to after the report: it records the crash.
	 */
	@Before
	public void recordCrashesHandedOn() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e.getMessage()));
	}

	@After
	public void restoreHandlerAndEnvars() throws Exception {
		// Putting the handler back and setting the crashreport envars to null keep one test's
		// crash handling and settings from reaching the next test.
		Thread.setDefaultUncaughtExceptionHandler(before);
		server.putEnvars("crashreport", null);
	}

	@Test
	public void crashLogSettingsFollowTheLogcatEnvarsWithReadLogsGranted() throws Exception {
		// Without READ_LOGS the plugin only logs the missing permission and turns logcat capture
		// off.
		launch().pause().stop().destroy();
		assertTrue(logged("CrashreportPlugin: Incomplete Permissions. Permission READ_LOGS is required."));
		assertFalse(CrashReport.getLogging());

		// With READ_LOGS the defaults apply: logging on, 1000 lines, and a filter with one space
		// before each tag:level pair.
		grantReadLogs();
		launch().pause().stop().destroy();
		assertTrue(CrashReport.getLogging());
		assertEquals(1000, CrashReport.getLogSize());
		assertEquals(" GALNOFEN:V *:S", CrashReport.getFilter());

		server.putEnvars("crashreport", new JSONObject("{logcat: {enabled: false, logSize: 200}}"));
		launch();
		// The envars arrive after the launch, so the test waits on logSize 200 as the sign they
		// were read. The filter stays at its default because the envars give none.
		waitFor("the envars update", () -> CrashReport.getLogSize() == 200);
		assertFalse(CrashReport.getLogging());
		assertEquals(" GALNOFEN:V *:S", CrashReport.getFilter());
	}

	@Test
	public void filterHasATagForEachLevelAndLeavesOutUnknownLevels() throws Exception {
		// Levels map by first letter, and case does not matter: TRACE becomes V, debug becomes D,
		// INFO I, WARNING W, ERROR E, SILENT S. LOUD is not a level, so tag F is dropped and
		// logged.
		server.putEnvars("crashreport", new JSONObject("{logcat: {enabled: true, filter: [{tag: A, level: TRACE}, {tag: B, level: debug},"
				+ "{tag: C, level: INFO}, {tag: D, level: WARNING}, {tag: E, level: ERROR}, {tag: F, level: LOUD}, {tag: '*', level: SILENT}]}}"));
		launch();
		waitFor("the envars update", () -> CrashReport.getFilter().equals(" A:V B:D C:I D:W E:E *:S"));
		assertTrue(logged("CrashreportPlugin: F is not a filter level."));
	}

	@Test
	public void previousSessionCrashIsToldOnceToTheNextCallbackAdded() {
		crashOfflineAndClose("boom in the last session");
		List<String> heard = new ArrayList<String>();
		// Only a callback set before the launch hears about the earlier crash. The second one, set
		// afterwards, hears nothing.
		Galnofen.setCallback((CrashReportCallback) () -> heard.add("first"));
		launch();
		Galnofen.setCallback((CrashReportCallback) () -> heard.add("second"));
		assertEquals(Arrays.asList("first"), heard);
		// The default is true, so this passes only if the flag was stored as false once the crash
		// had been told.
		assertFalse(application().getSharedPreferences("crashReport", Context.MODE_PRIVATE).getBoolean("previousCrashDetect", true));
	}

	@Test
	public void savedReportsAreSentOnTheNextStartAndDeletedOnceAccepted() {
		crashOfflineAndClose("boom while offline");
		// The server is shared across the class, so calls are counted from this point on.
		int calls = server.getCalls("reportCrash").size();
		server.setAnswer("reportCrash", request -> {
			throw new GalnofenServer.ApiError("SERVER_ERROR", "UNAVAILABLE");
		});
		ActivityController<Garfield> game = launch();
		waitFor("the refusal", () -> logged("ApiManager: reportCrash answered 200 {\"error\""));
		idle();
		// The start sends the saved report once. It is refused, so its row stays in the table.
		assertEquals(1, server.getCalls("reportCrash").size() - calls);
		assertEquals(1, savedReports().size());
		game.pause().stop().destroy();

		// With AppDataApi registered again, the next start's report is accepted, and the test
		// waits for the saved row to be deleted.
		AppDataApi.register(server);
		launch();
		waitFor("the saved report deleted", () -> savedReports().isEmpty());
		assertTrue(lastSentReport().optString("stacktrace").contains("boom while offline"));
	}

	@Test
	public void uncaughtExceptionIsSentOrSavedWhenOfflineThenHandedOn() throws Exception {
		grantReadLogs();
		launch();
		setOnline(false);
		crash("boom while offline");
		// Offline, the crash is saved as a row whose stacktrace holds the exception's message.
		assertEquals(1, savedReports().size());
		assertTrue(savedReports().get(0).contains("boom while offline"));

		setOnline(true);
		int calls = server.getCalls("reportCrash").size();
		crash("boom while online");
		waitFor("the report", () -> server.getCalls("reportCrash").size() == calls + 1);
		JSONObject report = lastSentReport();
		assertTrue(report.getString("stacktrace").contains("boom while online"));
		assertEquals(application().getPackageName(), report.getJSONObject("apiheader").getString("appPackage"));
		assertTrue(report.getLong("ts") > 0 && report.has("logcat"));
		// The logcat command is built from the default size, 1000, and the default filter.
		assertTrue(logged("CrashHandler: logcat -d -t 1000 GALNOFEN:V *:S"));
		// The online crash is sent and adds no row, so only the row saved offline is left.
		assertEquals(1, savedReports().size());
		// Both crashes reach the recording handler after the report, in the order they happened.
		assertEquals(Arrays.asList("boom while offline", "boom while online"), handedOn);
		// The default is false, so this passes only if the crash stored the flag as true.
		assertTrue(application().getSharedPreferences("crashReport", Context.MODE_PRIVATE).getBoolean("previousCrashDetect", false));
	}

	/**
	 * Leaves a crash saved on the device and closes the game, so the test that follows starts a
	 * new session with it pending.
	 */
	private static void crashOfflineAndClose(String message) {
		ActivityController<Garfield> game = launch();
		setOnline(false);
		crash(message);
		setOnline(true);
		game.pause().stop().destroy();
	}

	/**
	 * Lets a thread die of an uncaught exception.
	 */
	private static void crash(String message) {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		// join returns only after the dying thread has run the default handler, so the report is
		// done when crash returns.
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Expects the package info to hold both permission arrays already. Arrays.copyOf pads the
	 * flags array with 0, and only the new last entry is marked granted.
	 */
	private static void grantReadLogs() {
		PackageInfo info = shadowOf(application().getPackageManager()).getInternalMutablePackageInfo(application().getPackageName());
		info.requestedPermissions = append(info.requestedPermissions, "android.permission.READ_LOGS");
		info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, info.requestedPermissions.length);
		info.requestedPermissionsFlags[info.requestedPermissions.length - 1] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
	}

	private static String[] append(String[] array, String item) {
		String[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = item;
		return result;
	}

	private static List<String> savedReports() {
		List<String> stacktraces = new ArrayList<String>();
		// This is the plugin's per-package database, with one stacktrace per saved report. The
		// cursor is closed by try-with-resources and the database in finally.
		SQLiteDatabase db = application().openOrCreateDatabase("GalnofenCrashReport-" + application().getPackageName() + ".db", Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery("select stacktrace from crashreport", null)) {
			while (c.moveToNext()) {
				stacktraces.add(c.getString(0));
			}
		} finally {
			db.close();
		}
		return stacktraces;
	}

	private static JSONObject lastSentReport() {
		List<JSONObject> calls = server.getCalls("reportCrash");
		// Returns the first report of the last reportCrash call. Each opt call gives null for a
		// missing key, so a call without crashReports ends in a NullPointerException.
		return calls.get(calls.size() - 1).optJSONObject("params").optJSONArray("crashReports").optJSONObject(0);
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
			// Matches on the start of the message, so text that follows, such as a full JSON
			// answer, is ignored.
			if (item.msg.startsWith(message)) {
				return true;
			}
		}
		return false;
	}
}
