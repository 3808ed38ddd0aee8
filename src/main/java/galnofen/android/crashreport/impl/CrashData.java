/*
 * Holds one crash record and converts it to the forms the rest of the crash-report code needs. A
 * record is built either from a database row or from fresh crash details, then written back as
 * ContentValues for storage or as JSON for upload.
 */
package galnofen.android.crashreport.impl;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import galnofen.android.util.Logger;

import org.json.JSONObject;

public class CrashData implements Serializable{
	
	private int id;
	private String apiheader;
	private String stacktrace;
	private String logcatContent;
	private Date createtime;
	private final Logger log = new Logger(CrashData.class);
	private String KEY_DEVICEINFO = "deviceInfo";
	
	/**
	 * Reads columns by position, so the cursor must have been queried with CrashReport.COLUMNS, in
	 * the order id, ts, apiheader, stacktrace, logcat.
	 */
	public CrashData(Cursor cursor) {
		id = cursor.getInt(0);
		createtime = new Date(cursor.getLong(1));
		apiheader = cursor.getString(2);
		stacktrace = cursor.getString(3);
		logcatContent = cursor.getString(4);
	}
	
	/**
	 * The id stays 0 here because only records read back from the database carry a row id.
	 */
	public CrashData(Date createtime, String apiheader, String stacktrace, String logcatContent) {
		this.createtime = createtime;
		this.apiheader = apiheader;
		this.stacktrace = stacktrace;
		this.logcatContent = logcatContent;
	}

	public ContentValues toContentValues() {
		ContentValues contentValue = new ContentValues();
		contentValue.put(CrashDataProvider.KEY_TIMESTAMP, createtime.getTime());
		contentValue.put(CrashDataProvider.KEY_APIHEADER, apiheader);
		contentValue.put(CrashDataProvider.KEY_STACKTRACE, stacktrace);
		contentValue.put(CrashDataProvider.KEY_LOGCAT, logcatContent);
		return contentValue;
	}

	/**
	 * apiheader must hold JSON object text, because it is nested as an object rather than a
	 * string. Any failure, including a null createtime, is logged and returns null instead of
	 * throwing.
	 */
	public JSONObject toJson() {
		JSONObject slot = null;
		try {
			slot = new JSONObject();
			slot.put(CrashDataProvider.KEY_TIMESTAMP, createtime.getTime());
			slot.put(CrashDataProvider.KEY_APIHEADER, new JSONObject(apiheader));
			slot.put(CrashDataProvider.KEY_STACKTRACE, stacktrace);
			slot.put(CrashDataProvider.KEY_LOGCAT, logcatContent);
			
		} catch (Exception e) {
			log.d(e);
			slot = null;
		}
		return slot;
	}

	public int getId() {
		return id;
	}
}
