/*
 * Stores download entries as one JSON object in files/galnofen/downloads.json, keyed by file name,
 * each value holding the entry's url, checksum, cargo, expiry, content length, response header and
 * status name. Each load, save, delete and listing reads the whole file under one static lock, and
 * saves and deletes rewrite it whole, so the lock keeps the read-modify-write steps of all
 * instances from interleaving.
 */
package galnofen.android.downloadmanager.adapter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galnofen.android.downloadmanager.Entry;
import galnofen.android.util.Conversion;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the download entries in one JSON file of the application's files folder.
 */
public class FileStorageEntryAdapter implements EntryAdapter {
	private static final Logger log = new Logger(FileStorageEntryAdapter.class);
	/**
	 * Static, so two adapters in one process still share it and cannot overwrite each other's
	 * changes to the single file.
	 */
	private static final Object lock = new Object();

	private final Context context;
	private final File storage;

	public FileStorageEntryAdapter(Context context) {
		this.context = context;
		this.storage = new File(context.getFilesDir(), "galnofen/downloads.json");
	}

	@Override
	public Entry createDownloadEntry(String fileName, String url, String checksum, JSONObject cargo) {
		try {
			// The entry is handed this adapter; the checked IOException of creating its file
			// becomes unchecked, so callers need no catch.
			return new Entry(this, context, fileName, url, checksum, cargo);
		} catch (IOException e) {
			throw new IllegalStateException("unable to create the file of " + fileName, e);
		}
	}

	@Override
	public Entry loadDownloadEntry(String fileName) {
		JSONObject json;
		// Only the file read is locked; the Entry is built after the lock is released.
		synchronized (lock) {
			json = read().optJSONObject(fileName);
		}
		// No entry is stored under that file name, or the file is missing or unreadable.
		if (json == null) {
			return null;
		}
		// Missing fields fall back to the opt defaults: checksum null, expiry and contentLength 0,
		// status an empty string.
		return new Entry(this, context, fileName, json.optString("url"), json.optString("checksum", null),
				json.optJSONObject("cargo"), json.optLong("expiry"), json.optLong("contentLength"),
				json.optJSONObject("httpResponseHeader"), json.optString("status"));
	}

	/**
	 * Keeps the entry; a canceled one is not kept.
	 */
	@Override
	public void saveDownloadEntry(Entry entry) {
		// A canceled entry is removed from the file rather than stored with its status.
		if (entry.getStatus() == Entry.STATUS.CANCELED) {
			deleteDownloadEntry(entry);
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("url", entry.getUrl());
			// putOpt skips null values, so an entry without checksum, cargo or header stores no
			// key for them, and loading then yields null.
			json.putOpt("checksum", entry.getChecksum());
			json.putOpt("cargo", entry.getCargo());
			json.put("expiry", entry.getExpiry());
			json.put("contentLength", entry.getContentLength());
			json.putOpt("httpResponseHeader", entry.getHttpResponseHeader());
			json.put("status", entry.getStatus().name());
			// The JSON is built outside the lock; only the read, put and write of the whole file
			// must happen together.
			synchronized (lock) {
				JSONObject entries = read();
				entries.put(entry.getFileName(), json);
				write(entries);
			}
		} catch (JSONException e) {
			// A failed put is only logged, and the file keeps its previous content for this entry.
			log.d(e);
		}
	}

	@Override
	public void deleteDownloadEntry(Entry entry) {
		synchronized (lock) {
			JSONObject entries = read();
			entries.remove(entry.getFileName());
			write(entries);
		}
	}

	@Override
	public String[] getFileNames() {
		List<String> names = new ArrayList<String>();
		synchronized (lock) {
			Iterator<String> keys = read().keys();
			while (keys.hasNext()) {
				names.add(keys.next());
			}
		}
		// Names are copied under the lock, so the returned array is empty when the file is missing
		// or unreadable.
		return names.toArray(new String[names.size()]);
	}

	private JSONObject read() {
		if (storage.exists()) {
			try {
				return new JSONObject(Conversion.toString(new FileInputStream(storage)));
			} catch (Exception e) {
				log.d(e);
			}
		}
		return new JSONObject();
	}

	private void write(JSONObject entries) {
		try {
			// Creates the galnofen folder under the files folder on the first write.
			storage.getParentFile().mkdirs();
			// Opening without append truncates the file, so each write replaces all stored entries
			// with the given object.
			OutputStream out = new FileOutputStream(storage);
			try {
				out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.d(e);
		}
	}
}
