package galnofen.android.downloadmanager.adapter;

import galnofen.android.downloadmanager.Entry;

import org.json.JSONObject;

/**
 * Keeps the download entries on the device.
 */
public interface EntryAdapter {

	/**
	 * @return a new entry, its file made empty in the download folder
	 */
	Entry createDownloadEntry(String fileName, String url, String checksum, JSONObject cargo);

	/**
	 * @return the kept entry of that file, null when there is none
	 */
	Entry loadDownloadEntry(String fileName);

	/**
	 * Writes the entry's current state, so it can later be found by loadDownloadEntry.
	 */
	void saveDownloadEntry(Entry entry);

	void deleteDownloadEntry(Entry entry);

	/**
	 * These names are the keys that loadDownloadEntry accepts.
	 */
	String[] getFileNames();
}
