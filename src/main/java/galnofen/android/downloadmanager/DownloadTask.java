/*
 * Runs one HTTP download for an Entry on the shared executor. The constructor registers the task
 * in the shared map and as a network-status listener. An online notification submits the runnable,
 * which takes the per-file lock and calls doDownload. doDownload opens the connection, with a
 * Range header when resuming, and stores response metadata on the entry. It then copies the body
 * in 8 KB chunks while polling the pause and cancel flags set by other threads, and reports
 * progress through the callback center. On completion it checks an MD5 checksum if one is set, and
 * it removes the task from the map when it ends.
 */
package galnofen.android.downloadmanager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadManagerCancelException;
import galnofen.android.downloadmanager.exception.DownloadManagerException;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.util.Conversion;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
public class DownloadTask implements NetworkStatusChangeCallback {
	public static enum MODE {
		START, RESUME
	};

	private static final Logger LOGGER = new Logger(DownloadTask.class);
	private static final int BUFFER_SIZE = 8192;
	private static final int PROGRESS_REPORT_INTERVAL = 10;

	/**
	 * Set by pause and cancel on caller threads and read by the download thread after each read.
	 */
	private AtomicBoolean shouldPause = new AtomicBoolean(false);
	private AtomicBoolean shouldCancel = new AtomicBoolean(false);

	/**
	 * Starts as the caller's request, then doDownload narrows it to whether the stored headers
	 * advertise byte ranges.
	 */
	private boolean isResume = false;
	private ReentrantLock lock;
	private Entry entry;
	private CallbackCenter callbackCenter;
	private ConcurrentHashMap<String, DownloadTask> taskMap;
	private ThreadPoolExecutor threadPoolExecutor;
	private Runnable runnable;

	public DownloadTask(ReentrantLock lock, Entry entry, CallbackCenter callbackCenter,
			ConcurrentHashMap<String, DownloadTask> taskMap, boolean isResume, ThreadPoolExecutor threadPoolExecutor) {
		this.lock = lock;
		this.entry = entry;
		this.callbackCenter = callbackCenter;
		this.taskMap = taskMap;
		this.isResume = isResume;
		this.threadPoolExecutor = threadPoolExecutor;
		this.runnable = new Runnable() {

			@Override
			public void run() {
				// Held for the whole run, so DownloadManager.cancel can wait for the run to end by
				// taking the same lock.
				lock.lock();
				try {
					doDownload(entry);
				} catch (Exception e) {
					// Reports anything that escapes doDownload's own handler, such as a failure
					// inside its error callback.
					getCallback().onDownloadFinish(new DownloadEntry(entry), new DownloadManagerException(e));
				} finally {
					lock.unlock();
				}
			}
		};
		// a waiting task is found by pause and cancel as a running one
		taskMap.put(entry.getFileName(), this);
		// Until the listener fires, the task sits in the map without running, and pause or cancel
		// only set its flags.
		this.callbackCenter.addCallbackToSystemChannel(this);
	}

	@Override
	public void onNetworkStatusChange(NetworkStatus networkStatus) {
		if (networkStatus.isOnline()) {
			// Submits, then unregisters, so later online events do not start the same runnable
			// again.
			threadPoolExecutor.execute(runnable);
			callbackCenter.removeCallbackOnSystemChannel(this);
		}
	}

	private void doDownload(Entry entry) {
		LOGGER.d("start download, filename:" + entry.getFileName());
		int lastProgress = 0;
		taskMap.put(entry.getFileName(), this);
		try {
			// The status is saved before connecting, so if the process stops mid-transfer the
			// entry loads as DOWNLOADING and Entry turns it into PAUSED.
			entry.setStatus(Entry.STATUS.DOWNLOADING);
			getCallback().onDownloadStart(new DownloadEntry(entry));
			entry.save();

			URL downloadUrl = new URL(entry.getUrl());
			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			// setting isResume to true only if remote server accepts byte range
			isResume = isResume && entry.isResumable();
			if (isResume) {
				// The range starts at the current file length; 40000 bytes on disk gives
				// bytes=40000-.
				connection.setRequestProperty("Range", "bytes=" + Long.toString(entry.getDownloadFile().length()) + "-");
				getCallback().onDownloadProgressChange(new DownloadEntry(entry), getProgress(entry));
			}
			// Asks for an unencoded body, so byte counts and Range offsets match the stored file.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.connect();
			// Metadata is saved before the response code is checked, so the error path can still
			// read Accept-Ranges to decide whether to keep the partial file.
			entry.setContentLength(connection.getContentLength());
			entry.setContentType(connection.getContentType());
			entry.setExpiry(connection.getExpiration());
			entry.setHttpResponseHeader(mapListToJson(connection.getHeaderFields()));
			entry.save();

			int responseCode = connection.getResponseCode();
			// response code should be 200 or 206
			// 416 range not satisfy
			// if server does not support partial download, the response code
			// will be 200.
			boolean shouldAppendFile;
			if (!isResume && responseCode == HttpURLConnection.HTTP_OK) {
				shouldAppendFile = false;
			} else if (isResume && responseCode == HttpURLConnection.HTTP_PARTIAL) {
				shouldAppendFile = true;
				// the content length of a partial answer is the length of the rest only
				entry.setContentLength(entry.getDownloadFile().length() + connection.getContentLength());
			} else if (isResume && (responseCode == 416 || responseCode == HttpURLConnection.HTTP_OK)) {
				// IF requested byte range not satisfy,
				// some server would response with 416,
				// some server will response with 200
				// overwrite existing download file and start a new download
				shouldAppendFile = false;
				// For 416 the connection is dropped and doDownload recurses with isResume false,
				// which requests the whole file and overwrites it. A 200 goes on with append off.
				if (responseCode == 416) {
					connection.disconnect();
					isResume = false;
					doDownload(entry);
					return;
				}
			} else {
				// Any other code fails, including a 206 that was not asked for.
				connection.disconnect();
				throw new IOException("response code:" + responseCode);
			}

			// Append is on only for an accepted 206, so every other success overwrites the partial
			// file.
			OutputStream fileOutputStream = new FileOutputStream(entry.getDownloadFile(), shouldAppendFile);
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
			try {
				byte[] data = new byte[BUFFER_SIZE];
				int count = 0;
				lastProgress = getProgress(entry);
				while ((count = inputStream.read(data)) != -1) {

					// The flags are checked after a read and before its write, so that chunk is
					// dropped. After a pause, resume asks again from the file length, so no data
					// is lost.
					if (shouldCancel.get()) {
						LOGGER.d("%s cancel", entry.getFileName());
						entry.delete(true);
						getCallback().onDownloadFinish(new DownloadEntry(entry),
								new DownloadManagerCancelException("Dwonload Cancel"));
						return;
					}

					if (shouldPause.get()) {
						LOGGER.d("%s paused", entry.getFileName());
						entry.setStatus(Entry.STATUS.PAUSED);
						getCallback().onDownloadPause(new DownloadEntry(entry));
						// Returning runs the finally below, which saves the PAUSED status.
						return;
					}

					// Progress is recomputed from the file size on disk. A report goes out only
					// when it rises by more than 10 points; with last at 12, the next report comes
					// at 23 or more.
					if ((getProgress(entry) - lastProgress) > PROGRESS_REPORT_INTERVAL) {
						lastProgress = getProgress(entry);
						getCallback().onDownloadProgressChange(new DownloadEntry(entry), lastProgress);
					}
					fileOutputStream.write(data, 0, count);
				}
				// Reached only when the stream ends, since pause and cancel return earlier.
				entry.setStatus(Entry.STATUS.DOWNLOADED);
			} finally {
				// Runs on every exit from the loop, so the streams are closed and the entry is
				// saved with its last status.
				connection.disconnect();
				inputStream.close();
				fileOutputStream.flush();
				fileOutputStream.close();
				entry.save();
			}
			if (entry.getStatus() == Entry.STATUS.DOWNLOADED) {
				LOGGER.d("download complete, filename:" + entry.getFileName());
				// 100 is reported only here, since getProgress stops at 99.
				getCallback().onDownloadProgressChange(new DownloadEntry(entry), 100);
				boolean checksumPassed = false;
				if (entry.getChecksum() == null) {
					checksumPassed = true;
				} else {
					// Compared with equals, so the stored checksum must match the hash string
					// exactly, including case.
					String fileChecksum = Conversion.hash(entry.getDownloadFile(), "MD5");
					if (entry.getChecksum().equals(fileChecksum)) {
						checksumPassed = true;
					}
				}
				if (checksumPassed) {
					getCallback().onDownloadFinish(new DownloadEntry(entry), null);
				} else {
					entry.delete(true);
					getCallback().onDownloadFinish(new DownloadEntry(entry),
							new DownloadManagerException("checksum not match"));
				}
			}
		} catch (Exception e) {
			// Connection, I/O and response-code errors end here. An entry whose headers allow
			// ranges keeps its partial file and record for a later resume; any other is deleted.
			getCallback().onDownloadFinish(new DownloadEntry(entry), new DownloadManagerException(e));
			if (!entry.isResumable()) {
				entry.delete(true);
			}
		} finally {
			taskMap.remove(entry.getFileName());
		}
	}

	private DownloadManagerCallback getCallback() {
		return callbackCenter.getCallback(DownloadManagerCallback.class, callbackCenter.getChannelManager()
				.getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel());
	}

	/**
	 * Scales the file size to 0..99, keeping 100 for a verified finish; 50000 of 100000 bytes
	 * gives 49. Returns 0 when the length is unknown (-1 or 0) or the file is missing. The cap
	 * covers a file longer than the stated length.
	 */
	private int getProgress(Entry entry) {
		int progress = 0;
		File file = entry.getDownloadFile();
		if (entry.getContentLength() > 0 && file.exists()) {
			progress = (int) ((file.length() * 99) / entry.getContentLength());
			if (progress > 99) {
				progress = 99;
			}
		}
		return progress;
	}

	public void setShouldPause(boolean shouldPause) {
		this.shouldPause.set(shouldPause);
	}

	public void setShouldCancel(boolean shouldCancel) {
		this.shouldCancel.set(shouldCancel);
	}

	/**
	 * Copies the response headers into JSON arrays. The null key, which holds the HTTP status line
	 * in HttpURLConnection's map, is skipped. A JSON error stops the copy and returns what was
	 * added so far.
	 */
	private JSONObject mapListToJson(Map<String, List<String>> mapList) {
		JSONObject jsonObject = new JSONObject();
		try {
			for (String key : mapList.keySet()) {
				if (key != null) {
					JSONArray jsonArray = new JSONArray(mapList.get(key));
					jsonObject.put(key, jsonArray);
				}
			}
		} catch (JSONException e) {
			LOGGER.d(e);
		}
		return jsonObject;
	}

	/**
	 * Returns the live instance, which query uses to show in-progress state.
	 */
	public Entry getEntry() {
		return entry;
	}
}
