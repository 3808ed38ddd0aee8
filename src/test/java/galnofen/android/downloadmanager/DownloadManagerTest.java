/*
 * Drives DownloadManager against a FileServer on loopback and checks its files, its stored entries
 * and its callback events. The callback installed before each test appends every event to heard as
 * "name event", and the tests wait on that list. BIG and SMALL come from seeded Random, so their
 * content and MD5 are the same on every run. pauseHalfway uses the server's hold to freeze a
 * download at exactly half its file before pausing it. File paths always come from
 * DownloadManager.getFile, matching where the manager writes.
 */
package galnofen.android.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bririfen.google.garfieldsAdventures.GameTestCase;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Attachment;
import galnofen.android.Galnofen;
import galnofen.android.downloadmanager.DownloadEntry.STATUS;
import galnofen.android.downloadmanager.adapter.EntryAdapter;
import galnofen.android.downloadmanager.adapter.FileStorageEntryAdapter;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadEntryAlreadyExistsException;
import galnofen.android.downloadmanager.exception.DownloadEntryNotFoundException;
import galnofen.android.downloadmanager.exception.DownloadManagerCancelException;
import galnofen.android.downloadmanager.exception.DownloadManagerException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DownloadManagerTest extends GameTestCase {
	/**
	 * BIG has 100000 bytes, so the halfway point is byte 50000 and a resume asks for "50000-".
	 */
	private static final byte[] BIG = new byte[100000];
	private static final byte[] SMALL = new byte[1000];
	static {
		new Random(8).nextBytes(BIG);
		new Random(9).nextBytes(SMALL);
	}

	/** what the DownloadManagerCallback heard, as "name event" */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Replaced by a fresh manager after a relaunch, to read entries kept by the earlier one.
	 */
	private DownloadManager manager;

	@Before
	public void startGame() {
		launch();
		manager = newManager();
		Galnofen.setCallback(new DownloadManagerCallback() {
			public void onDownloadStart(DownloadEntry entry) {
				heard.add(entry.getFileName() + " start");
			}

			public void onDownloadProgressChange(DownloadEntry entry, int progress) {
				heard.add(entry.getFileName() + " " + progress);
			}

			public void onDownloadPause(DownloadEntry entry) {
				heard.add(entry.getFileName() + " pause " + entry.getStatus());
			}

			public void onDownloadFinish(DownloadEntry entry, DownloadManagerException error) {
				// Finish is reported as "ok", "canceled" for a DownloadManagerCancelException, or
				// otherwise the error message, such as "checksum not match".
				heard.add(entry.getFileName() + " finish " + (error == null ? "ok"
						: error instanceof DownloadManagerCancelException ? "canceled" : error.getMessage()));
			}
		});
	}

	@Test
	public void downloadStartsOnceOnlineAndKeepsOnlyFilesWithTheirChecksum() throws Exception {
		FileServer files = serve(true);
		setOnline(false);
		// Both downloads are queued while offline, and nothing is heard until the network returns.
		// "small" is given BIG's checksum, so it must fail and its file must be removed.
		manager.download(new Attachment("big", files.url("big"), md5(BIG), null));
		manager.download("small", files.url("small"), md5(BIG), null);
		idle();
		assertTrue(heard.isEmpty());

		setOnline(true);
		waitFor("both downloads", () -> heard.contains("big finish ok") && heard.contains("small finish checksum not match"));
		assertHeardWhole("big");
		assertArrayEquals(BIG, Files.readAllBytes(file("big").toPath()));
		assertFalse(file("small").exists());

		// The name is already taken, so this is rejected even without a checksum.
		try {
			manager.download("big", files.url("big"), null, null);
			fail("downloaded twice");
		} catch (DownloadEntryAlreadyExistsException e) {
		}
		try {
			// A name that climbs out of the download folder is rejected.
			manager.download("../big", files.url("big"), null, null);
			fail("downloaded outside the download folder");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void resumeAsksTheRestWhereTheServerAcceptsRangesAndAllElsewhere() throws Exception {
		// A server that accepts ranges is asked for the rest from byte 50000. Without range
		// support the second request has no Range header, recorded as "". Each call gets a new
		// server, so its ranges list starts empty.
		pauseAndResume(serve(true), "50000-");
		pauseAndResume(serve(false), "");

		FileServer files = serve(true);
		pauseHalfway("whole", files);
		// The file is filled to its full 100000 bytes before resuming. The resume asks for
		// "100000-", the server answers 416 because the start is not below the length, and the
		// manager starts again with no range, giving "", "100000-", "".
		Files.write(file("whole").toPath(), BIG);
		manager.resume("whole");
		waitFor("the download started again", () -> heard.contains("whole finish ok"));
		assertEquals(Arrays.asList("", "100000-", ""), files.ranges);
		assertArrayEquals(BIG, Files.readAllBytes(file("whole").toPath()));
	}

	private void pauseAndResume(FileServer files, String range) throws Exception {
		// Appending the range keeps the entries distinct: "big50000-" and "big".
		String name = "big" + range;
		pauseHalfway(name, files);
		manager.resume(name);
		waitFor("the resumed download", () -> heard.contains(name + " finish ok"));
		assertHeardWhole(name);
		// There are exactly two requests: the first, whole one and the resume.
		assertEquals(Arrays.asList("", range), files.ranges);
		assertArrayEquals(BIG, Files.readAllBytes(file(name).toPath()));
	}

	@Test
	public void cancelDeletesTheFileAndTheEntry() throws Exception {
		FileServer files = serve(true);
		pauseHalfway("kept", files);
		// pauseHalfway released the hold, so it is set again to stop "running" at half.
		files.hold();
		manager.download("running", files.url("big"), null, null);
		waitFor("half the file", () -> file("running").length() == BIG.length / 2);
		manager.cancel("running");
		// This is asserted without waiting, so the canceled finish is heard by the time cancel
		// returns for a running download.
		assertTrue(heard.contains("running finish canceled"));
		manager.cancel("kept");

		assertFalse(file("running").exists());
		assertFalse(file("kept").exists());
		// Both the running and the paused entries are gone from the manager.
		assertTrue(manager.query().isEmpty());
		try {
			manager.cancel("kept");
			fail("canceled twice");
		} catch (DownloadEntryNotFoundException e) {
		}
	}

	@Test
	public void pauseAndCancelReachADownloadWaitingForTheNetwork() throws Exception {
		FileServer files = serve(true);
		setOnline(false);
		manager.download("waiting", files.url("big"), md5(BIG), null);
		manager.download("dropped", files.url("small"), null, null);
		// The pause and cancel are issued while both downloads still wait offline; their events
		// arrive only once the network is back.
		manager.pause("waiting");
		manager.cancel("dropped");
		setOnline(true);
		waitFor("the pause and the cancel", () -> heard.contains("waiting pause PAUSED") && heard.contains("dropped finish canceled"));
		assertFalse(file("dropped").exists());
		// Nothing was written before the pause took effect.
		assertEquals(0, file("waiting").length());

		manager.resume("waiting");
		waitFor("the resumed download", () -> heard.contains("waiting finish ok"));
		assertArrayEquals(BIG, Files.readAllBytes(file("waiting").toPath()));
		// Only "waiting" remains, because the cancelled entry was removed.
		assertEquals(1, manager.query().size());
	}

	@Test
	public void queryFindsTheEntriesKeptByAnEarlierManager() throws Exception {
		FileServer files = serve(true);
		// The cargo JSON is stored with the entry and read back after the relaunch.
		Attachment small = new Attachment("small", files.url("small"), md5(SMALL), new JSONObject().put("level", 3));
		manager.download(small);
		waitFor("the small file", () -> heard.contains("small finish ok"));
		pauseHalfway("big", files);

		// A new game and a new manager must rebuild both entries from storage: status, the
		// server's Content-Type, the cargo and the file.
		closeGame();
		launch();
		manager = newManager();
		assertEquals(2, manager.query().size());
		DownloadEntry entry = manager.query(small).get(0);
		assertEquals(STATUS.DOWNLOADED, entry.getStatus());
		assertEquals("application/octet-stream", entry.getContentType());
		assertEquals(3, entry.getCargo().getInt("level"));
		assertArrayEquals(SMALL, Files.readAllBytes(entry.getFile().toPath()));
		assertEquals(STATUS.PAUSED, manager.query("big").get(0).getStatus());
	}

	@Test
	public void reloadDropsEntriesWhoseFileIsGoneOrExpiredOrNeverStarted() throws Exception {
		FileServer files = serve(true);
		manager.download("gone", files.url("small"), null, null);
		waitFor("the file", () -> heard.contains("gone finish ok"));
		assertTrue(file("gone").delete());
		// Deleting the file makes the entry CANCELED, though not at once, hence the wait.
		waitFor("the entry dropped", () -> manager.query("gone").get(0).getStatus() == STATUS.CANCELED);

		// The leading CRLF is needed because FileServer appends headers directly after the
		// previous header text. A past Expires date must get the entry cancelled and its file
		// deleted.
		files.headers = "\r\nExpires: Thu, 01 Jan 1970 00:00:01 GMT";
		manager.download("old", files.url("small"), null, null);
		waitFor("the file", () -> heard.contains("old finish ok"));
		waitFor("the entry dropped", () -> manager.query("old").get(0).getStatus() == STATUS.CANCELED);
		assertFalse(file("old").exists());

		// An entry saved straight through the adapter, and never started, already has a file on
		// disk.
		EntryAdapter adapter = new FileStorageEntryAdapter(application());
		adapter.saveDownloadEntry(adapter.createDownloadEntry("init", files.url("small"), null, null));
		assertTrue(file("init").exists());
		assertEquals(STATUS.CANCELED, manager.query("init").get(0).getStatus());
		assertFalse(file("init").exists());
		// query(name) still returns these entries as CANCELED, while the unfiltered query()
		// returns none of the three.
		assertTrue(manager.query().isEmpty());
	}

	/**
	 * Downloads the big file under that name and pauses it halfway; returns once it is kept paused.
	 */
	private void pauseHalfway(String name, FileServer files) throws Exception {
		// The hold is set before the download, so the server stops after 50000 bytes. Releasing it
		// only after the pause sends the rest, which must not reach the file.
		files.hold();
		manager.download(name, files.url("big"), md5(BIG), null);
		waitFor("half the file", () -> file(name).length() == BIG.length / 2);
		manager.pause(name);
		files.release();
		waitFor("the pause", () -> heard.contains(name + " pause PAUSED"));
		// The event alone is not enough; the entry must also be stored as PAUSED before callers
		// resume or relaunch.
		waitFor("the kept entry", () -> manager.query(name).get(0).getStatus() == STATUS.PAUSED);
		assertEquals(BIG.length / 2, file(name).length());
	}

	/**
	 * Asserts that the last start of that download was followed by progress changes, 100, then its
	 * finish with no error.
	 */
	private void assertHeardWhole(String name) {
		List<String> events = new ArrayList<String>();
		for (String event : heard) {
			// The trailing space keeps "big" from matching "big50000- start".
			if (event.startsWith(name + " ")) {
				events.add(event.substring(name.length() + 1));
			}
		}
		// Only the events after the last start are kept, so a resumed download is checked from its
		// restart.
		events = events.subList(events.lastIndexOf("start") + 1, events.size());
		assertEquals(Arrays.asList("100", "finish ok"), events.subList(events.size() - 2, events.size()));
		// More than 3 events means at least two progress values before 100.
		assertTrue("progress changes before 100: " + events, events.size() > 3);
		// Progress values must rise strictly, up to and including the final 100.
		for (int i = 1; i < events.size() - 1; i++) {
			assertTrue(events.toString(), Integer.parseInt(events.get(i - 1)) < Integer.parseInt(events.get(i)));
		}
	}

	private static DownloadManager newManager() {
		Galnofen galnofen = Galnofen.getInstance();
		// Builds a manager on the running Galnofen instance's context and callback center; it is
		// called again after each relaunch.
		return new DownloadManager(galnofen.getGalnofenContext().getContext(), galnofen.getGalnofenServices().getCallbackCenter());
	}

	/**
	 * Each call opens a new server on a free port, serving both files.
	 */
	private static FileServer serve(boolean acceptRanges) throws Exception {
		FileServer files = new FileServer(acceptRanges);
		files.files.put("big", BIG);
		files.files.put("small", SMALL);
		return files;
	}

	private static File file(String name) {
		return DownloadManager.getFile(name, application());
	}

	private static String md5(byte[] bytes) throws Exception {
		// Signum 1 makes BigInteger read the digest as unsigned, and %032x restores leading zeros,
		// giving 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
