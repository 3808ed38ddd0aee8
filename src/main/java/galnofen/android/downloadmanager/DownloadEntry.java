/*
 * Read-only view of an Entry for callers and callbacks; each getter reads the wrapped entry, so it
 * shows the entry's current state rather than a snapshot.
 */
package galnofen.android.downloadmanager;

import java.io.File;

import org.json.JSONObject;

/**
 * @exclude
 */
public class DownloadEntry {
	public static enum STATUS {
		INIT, PAUSED, DOWNLOADING, DOWNLOADED, CANCELED
	}

	private Entry entry;

	public DownloadEntry(Entry entry) {
		this.entry = entry;
	}

	public String getFileName() {
		return entry.getFileName();
	}

	public String getUrl() {
		return entry.getUrl();
	}

	public String getChecksum() {
		return entry.getChecksum();
	}

	public JSONObject getCargo() {
		// A missing cargo becomes a new empty JSONObject, so callers never get null, but changes
		// to that object are not stored in the entry.
		return entry.getCargo() == null ? new JSONObject() : entry.getCargo();
	}

	public File getFile() {
		return entry.getDownloadFile();
	}

	public boolean isExpired() {
		return entry.isExpired();
	}

	public STATUS getStatus() {
		// Converts by constant name, so this enum must keep the same names as Entry.STATUS or
		// valueOf throws IllegalArgumentException.
		return STATUS.valueOf(entry.getStatus().toString());
	}

	public String getContentType() {
		return entry.getContentType();
	}
}
