/*
 * Starts, resumes, pauses, cancels and lists downloads keyed by file name. Each start or resume
 * builds a DownloadTask, which registers itself in the static runningTasks map and runs under the
 * per-file lock from getLock. Pause and cancel only set flags on that task, and the download loop
 * acts on them. Stored entries are read through the EntryAdapter, so query and resumeAll also see
 * entries saved earlier. The static helpers map a file name to a path under the app's external or
 * internal files folder and reject names that lead outside it.
 */
package galnofen.android.downloadmanager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.Attachment;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.downloadmanager.adapter.EntryAdapter;
import galnofen.android.downloadmanager.adapter.FileStorageEntryAdapter;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadEntryAlreadyExistsException;
import galnofen.android.downloadmanager.exception.DownloadEntryNotFoundException;
import galnofen.android.util.FileSystemHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * @exclude
 */
public class DownloadManager {
	private static final Logger LOGGER = new Logger(DownloadManager.class);
	/**
	 * Static, so every DownloadManager in the process sees the same live tasks; a DownloadTask
	 * adds itself when it is constructed and removes itself when doDownload ends.
	 */
	private static final ConcurrentHashMap<String, DownloadTask> runningTasks = new ConcurrentHashMap<String, DownloadTask>();
	/**
	 * One lock per file name, created on first request and never removed; a task holds it for its
	 * whole run, and cancel waits on it.
	 */
	private static final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();
	private static final String GALNOFEN_FOLDER = "galnofen";
	private static final String GALNOFEN_DOWNLOADMANAGER_FOLDER = "downloads";
	private static final int PROGRESS_INTERVAL_MINIMUM = 10;

	private ThreadPoolExecutor threadPoolExecutor;
	private Context context;
	private CallbackCenter callbackCenter;
	private EntryAdapter entryAdapter;

	public DownloadManager(Context context, CallbackCenter callbackCenter) {
		this(new TaskThreadpoolExecutor(0, 4, 15, TimeUnit.SECONDS), context, callbackCenter);
	}

	public DownloadManager(ThreadPoolExecutor threadPoolExecutor, Context context, CallbackCenter callbackCenter) {
		this.threadPoolExecutor = threadPoolExecutor;
		this.context = context;
		this.callbackCenter = callbackCenter;
		// The adapter is always file based, whatever executor is passed in.
		this.entryAdapter = new FileStorageEntryAdapter(context);

		// disable HTTP keep-alive on API levels below 8
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * synchronized makes the check and put one step, so two threads asking for the same name get
	 * the same lock.
	 */
	private static synchronized ReentrantLock getLock(String fileName) {
		if (!locks.containsKey(fileName)) {
			locks.put(fileName, new ReentrantLock());
		}
		return locks.get(fileName);
	}

	/**
	 * The Attachment overloads delegate using only the attachment's file name, plus URL, checksum
	 * and cargo when starting.
	 */
	public void download(Attachment messageAttachment) throws DownloadEntryAlreadyExistsException {
		this.download(messageAttachment.getFileName(), messageAttachment.getUrl(), messageAttachment.getChecksum(),
				messageAttachment.getCargo());
	}

	public void resume(Attachment messageAttachment) throws DownloadEntryNotFoundException {
		this.resume(messageAttachment.getFileName());
	}

	public void pause(Attachment messageAttachment) throws DownloadEntryNotFoundException {
		this.pause(messageAttachment.getFileName());
	}

	public void cancel(Attachment messageAttachment) throws DownloadEntryNotFoundException {
		this.cancel(messageAttachment.getFileName());
	}

	public List<DownloadEntry> query(Attachment messageAttachment) {
		return this.query(messageAttachment.getFileName());
	}

	/**
	 * Rejects a name whose lock is held or that has a live task, then checks stored state.
	 * DOWNLOADED, PAUSED and DOWNLOADING throw. A missing or CANCELED entry gets a new record. An
	 * INIT entry falls to default and is used as loaded.
	 */
	public void download(String fileName, String url, String checksum, JSONObject cargo)
			throws DownloadEntryAlreadyExistsException {
		// if Entry already exists and completed, throw exception
		// except canceled
		if (getLock(fileName).isLocked() || runningTasks.containsKey(fileName)) {
			throw new DownloadEntryAlreadyExistsException("Download entry '" + fileName
					+ "' is already being downloaded or downloaded");
		}
		// load Entry if existed
		Entry entry = entryAdapter.loadDownloadEntry(fileName);
		if (entry != null) {
			switch (entry.getStatus()) {
				case DOWNLOADED:
					// fall through
				case PAUSED:
					// fall through
				case DOWNLOADING:
					throw new DownloadEntryAlreadyExistsException("Download entry '" + fileName
							+ "' is already being downloaded or downloaded");
				case CANCELED:
					// if Entry alreay exist, and status is set as CANCELLED
					// then create new Entry
					entry = entryAdapter.createDownloadEntry(fileName, url, checksum, cargo);
					break;
				default:
					break;
			}
		} else {
			entry = entryAdapter.createDownloadEntry(fileName, url, checksum, cargo);
		}
		// The task is not submitted here; it registers for network status and is queued on the
		// executor when it is told the network is online.
		new DownloadTask(getLock(fileName), entry, callbackCenter, runningTasks, false, threadPoolExecutor);
	}

	/**
	 * Only a stored PAUSED entry is restarted, with isResume true so the task can ask for the
	 * remaining bytes; any other state is only logged.
	 */
	public void resume(String fileName) throws DownloadEntryNotFoundException {
		Entry entry = entryAdapter.loadDownloadEntry(fileName);
		if (entry == null) {
			throw new DownloadEntryNotFoundException("download entry not found, not able to resume, fileName:"
					+ fileName);
		}
		switch (entry.getStatus()) {
			case PAUSED:
				new DownloadTask(getLock(fileName), entry, callbackCenter, runningTasks, true, threadPoolExecutor);
				break;
			default:
				LOGGER.d("download entry is not paused, fileName:" + fileName);
		}
	}

	/**
	 * With a live task this only sets its pause flag, and the loop marks the entry PAUSED before
	 * its next write. Without one, a stored entry is left as it is, and only a missing entry
	 * throws.
	 */
	public void pause(String fileName) throws DownloadEntryNotFoundException {
		DownloadTask downloadTask = runningTasks.get(fileName);
		if (downloadTask != null) {
			downloadTask.setShouldPause(true);
		} else {
			Entry entry = entryAdapter.loadDownloadEntry(fileName);
			if (entry == null) {
				throw new DownloadEntryNotFoundException("resource with this fileName is not being downloaded:"
						+ fileName);
			}
		}
	}

	public void cancel(String fileName) throws DownloadEntryNotFoundException {
		// Locking and then unlocking the per-file lock blocks until the task's runnable releases
		// it after doDownload returns. If the task is still waiting for the network, the lock is
		// free, so this returns at once and the flag acts once the loop runs.
		if (runningTasks.containsKey(fileName)) {
			runningTasks.get(fileName).setShouldCancel(true);
			// block current thread and wait for download Task cancelled gracefully
			getLock(fileName).lock();
			getLock(fileName).unlock();
		} else {
			Entry entry = entryAdapter.loadDownloadEntry(fileName);
			if (entry == null) {
				throw new DownloadEntryNotFoundException(
						"resource with this fileName is not being downloaded or downloaded:" + fileName);
			}
			// Removes the downloaded file, marks the entry CANCELED and deletes its stored record.
			entry.delete(true);
		}
	}

	public void pauseAll() {
		// Copies the values, so the loop goes over a fixed list while tasks remove themselves from
		// the map.
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>(runningTasks.values());
		for (DownloadTask task : tasks) {
			task.setShouldPause(true);
		}
	}

	/**
	 * Tries every stored name. resume skips entries that are not paused, and a name with no stored
	 * entry is only logged.
	 */
	public void resumeAll() {
		String[] fileNames = entryAdapter.getFileNames();
		for (String fileName : fileNames) {
			try {
				resume(fileName);
			} catch (DownloadEntryNotFoundException e) {
				LOGGER.d("failed to resume fileName:" + fileName);
			}
		}
	}

	public List<DownloadEntry> query() {
		String[] fileNames = entryAdapter.getFileNames();
		return this.query(fileNames);
	}

	/**
	 * For each name, the live task's Entry is used before a stored copy, since it holds the
	 * current status and content length. Names with neither are left out, so the list can be
	 * shorter than the input. A repeated name gives a repeated element.
	 */
	public List<DownloadEntry> query(String... fileNames) {
		List<DownloadEntry> downloadEntries = new ArrayList<DownloadEntry>();
		for (String fileName : fileNames) {
			Entry entry = null;
			if (runningTasks.containsKey(fileName)) {
				entry = runningTasks.get(fileName).getEntry();
			}
			if (entry == null) {
				entry = entryAdapter.loadDownloadEntry(fileName);
			}
			if (entry != null) {
				downloadEntries.add(new DownloadEntry(entry));
			}
		}
		return downloadEntries;
	}

	private DownloadManagerCallback getCallback() {
		return callbackCenter.getCallback(DownloadManagerCallback.class, callbackCenter.getChannelManager()
				.getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel());
	}

	public static File getExternalFile(String filename, Context context) {
		// The folder is galnofen/downloads under the app's external files directory. A null
		// filename returns the folder itself.
		File folder = new File(context.getExternalFilesDir(null), GALNOFEN_FOLDER + "/"
				+ GALNOFEN_DOWNLOADMANAGER_FOLDER);
		return filename != null ? resolveInFolder(folder, filename) : folder;
	}

	public static File getInternalFile(String filename, Context context) {
		File folder = new File(context.getFilesDir(), GALNOFEN_FOLDER + "/" + GALNOFEN_DOWNLOADMANAGER_FOLDER);
		return filename != null ? resolveInFolder(folder, filename) : folder;
	}

	/**
	 * Compares canonical paths, so names with .. segments or symlinks that lead outside the folder
	 * are rejected. The trailing separator also rejects a sibling such as downloads2. Example:
	 * folder /x/galnofen/downloads with name ../a resolves to /x/galnofen/a, which lacks the
	 * prefix and throws.
	 */
	private static File resolveInFolder(File folder, String filename) {
		File file = new File(folder, filename);
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.startsWith(folderPath + File.separator)) {
				throw new IllegalArgumentException("file name is outside the download folder: " + filename);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("unable to resolve file name: " + filename, e);
		}
		return file;
	}

	/**
	 * Storage is chosen again on every call, not fixed for an entry, so the same name can map to
	 * different folders if availability changes.
	 */
	public static File getFile(String filename, Context context) {
		return FileSystemHelper.isExternalStorageAvailable(context) ? getExternalFile(filename, context)
				: getInternalFile(filename, context);
	}
}
