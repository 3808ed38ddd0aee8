/*
 * Stored record of one download: name, URL, checksum, cargo, server metadata and status. save
 * writes it through the EntryAdapter and delete removes it. The first constructor creates a new
 * INIT record and an empty file on disk. The second rebuilds a stored record and corrects its
 * status for interrupted, missing, cancelled or expired downloads. DownloadTask changes it through
 * package-private setters and saves it at each stage.
 */
package galnofen.android.downloadmanager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import galnofen.android.downloadmanager.adapter.EntryAdapter;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @exclude
 */
public class Entry {
	private static Logger logger = new Logger(Entry.class);

	/**
	 * Must keep the same constant names as DownloadEntry.STATUS, which converts by name.
	 */
	public static enum STATUS {
		INIT, PAUSED, DOWNLOADING, DOWNLOADED, CANCELED
	}

	private EntryAdapter entryAdapter;
	private String fileName;
	private String url;
	private String checksum;
	private JSONObject cargo;
	private long expiry;
	private long contentLength;
	private Context context;
	private JSONObject httpResponseHeader;
	private STATUS status;
	private String contentType;
	private String networkType;

	// constructor for creating new Entry, status must be STATUS.INIT
	public Entry(EntryAdapter entryAdapter, Context context, String fileName, String url, String checksum,
			 JSONObject cargo) throws IOException {
		this.entryAdapter = entryAdapter;
		this.context = context;
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		this.status = STATUS.INIT;
		// initialize downloaded File when the Entry is initialized
		File downloadFile = this.getDownloadFile();
		if (!downloadFile.exists()) {
			// Parent folders are created first; a failing createNewFile throws IOException to the
			// caller.
			downloadFile.getParentFile().mkdirs();
			downloadFile.createNewFile();
		}
	}

	// constructor for loading existed Entry, status should be set by Config
	public Entry(EntryAdapter entryAdapter, Context context, String fileName, String url, String checksum,
			 JSONObject cargo, long expiry, long contentLength, JSONObject httpResponseHeader, String status) {
		this.entryAdapter = entryAdapter;
		this.context = context;
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		this.expiry = expiry;
		this.contentLength = contentLength;
		this.httpResponseHeader = httpResponseHeader;
		// The content type is not a parameter here, so it is read back from the stored headers as
		// the first Content-Type value, or null.
		JSONArray contentType = httpResponseHeader == null ? null : httpResponseHeader.optJSONArray("Content-Type");
		this.contentType = contentType == null ? null : contentType.optString(0, null);
		this.status = Entry.STATUS.valueOf(status);

		// logic to adjust entry status upon loading from config in case there is
		// issue with the file or the previous download may be corrupted
		switch (this.status) {
			// DOWNLOADING means the process stopped mid-transfer, so the entry becomes PAUSED and
			// can be resumed.
			case DOWNLOADING:
				this.status = Entry.STATUS.PAUSED;
				this.save();
				break;
			case DOWNLOADED:
				File downloadFile = this.getDownloadFile();
				// The record is removed with delete(false), since there is no file left to delete.
				if (!downloadFile.exists()) {
					this.delete(false);
				}
				break;
			case CANCELED:
				this.delete(true);
				break;
			// INIT means the download never started, so the record and its empty file are dropped.
			case INIT:
				// delete and reset
				this.delete(true);
				break;
			default:
				break;
		}
		// Checked after the switch, so even a finished download is removed once it is past its
		// expiry.
		if (this.isExpired()) {
			this.delete(true);
		}
	}

	void save() {
		this.entryAdapter.saveDownloadEntry(this);
	}

	// Delete DownloadEntry, if destroyFile is set true, downloaded File will be
	// deleted.
	void delete(boolean destroyFile) {
		// Sets CANCELED and saves before the adapter deletes the record, so anyone holding this
		// object sees CANCELED.
		if (destroyFile)
			this.getDownloadFile().delete();
		this.status = STATUS.CANCELED;
		this.save();
		this.entryAdapter.deleteDownloadEntry(this);
	}

	public File getDownloadFile() {
		// The path is worked out again on each call from the file name.
		return DownloadManager.getFile(this.fileName, context);
	}

	public boolean isExpired() {
		// 0 means no expiry; otherwise the value is compared in milliseconds with the current
		// time.
		return this.expiry > 0 && this.expiry < new Date().getTime();
	}

	/**
	 * True only when the stored headers hold Accept-Ranges with first value bytes. A missing
	 * header makes optJSONArray return null, and the resulting exception is swallowed as false.
	 */
	boolean isResumable() {
		boolean resumable = false;
		try {
			if (httpResponseHeader != null
					&& httpResponseHeader.optJSONArray("Accept-Ranges").getString(0).equals("bytes")) {
				resumable = true;
			}
		} catch (Exception e) {
		}
		return resumable;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getChecksum() {
		return checksum;
	}

	public JSONObject getCargo() {
		return cargo;
	}

	public long getExpiry() {
		return expiry;
	}

	public long getContentLength() {
		return contentLength;
	}

	public STATUS getStatus() {
		return status;
	}

	public String getContentType() {
		return contentType;
	}

	public JSONObject getHttpResponseHeader() {
		return httpResponseHeader;
	}

	void setHttpResponseHeader(JSONObject httpResponseHeader) {
		this.httpResponseHeader = httpResponseHeader;
	}

	void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	void setContentType(String contentType) {
		this.contentType = contentType;
	}

	void setStatus(STATUS status) {
		this.status = status;
	}

	void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
