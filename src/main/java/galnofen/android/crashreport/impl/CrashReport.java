/*
 * A static front for crash reporting, whose setup comes from init. init opens the store, registers
 * ReportUploader for API responses, and posts a task that first uploads stored reports and then
 * installs CrashHandler. A crash either uploads its data at once or saves it. uploadData passes
 * the list in flight to ReportUploader, which deletes the uploaded rows on success.
 */
package galnofen.android.crashreport.impl;

import android.database.Cursor;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {

	private static GalnofenContext context;
	private static Api api;
	private static GalnofenServices services;
	private static final Logger log = new Logger(CrashReport.class);
	private static String logFilter = "";
	private static boolean logEnable = false;
	private static int logSize = 1000;
	private static CrashHandler handler;
	/**
	 * The order must match the column indexes read by CrashData(Cursor).
	 */
	static final String[] COLUMNS = { "id", "ts", "apiheader", "stacktrace", "logcat" };
	private static CrashDataProvider provider;
	private static ReportUploader uploader;
	/**
	 * Holds one in-flight batch at a time. A new send replaces it, and ReportUploader clears it
	 * after a response or a failure.
	 */
	static AtomicReference<LinkedList<CrashData>> uploadData = new AtomicReference<LinkedList<CrashData>>();

	public static void init(GalnofenContext context, GalnofenServices services) {
		CrashReport.api = api;
		provider = new CrashDataProvider(context.getContext());
		CrashReport.context = context;
		CrashReport.services = services;
		// Runs on the services handler after init returns. The stored backlog is attempted before
		// the crash handler is installed.
		services.getHandler().post(new Runnable() {

			@Override
			public void run() {
				CrashReport.sendReports();
				CrashReport.registerHandler();
			}
		});
		uploader = new ReportUploader(provider);
		services.getApiHandlerRegistry().registerApiHandler(uploader);
	}

	private static void registerHandler() {
		final Thread.UncaughtExceptionHandler currentHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		// Skips wrapping when a CrashHandler is already installed, so repeated init calls do not
		// chain handlers.
		if (!(currentHandler instanceof CrashHandler)) {
			handler = new CrashHandler(currentHandler, context.getContext());
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/**
	 * Every failure, including being offline, is rethrown as GalnofenException. CrashHandler
	 * relies on this to fall back to saveReport.
	 */
	public static void sendReports(final Date occurTime, final String stacktrace, final String logcatContent) throws GalnofenException {
		try {
			CrashData crashData = new CrashData(occurTime, new ApiHeader(
					context).toJson().toString(), stacktrace, logcatContent);
			final LinkedList<CrashData> crashList = new LinkedList<CrashData>();
			crashList.add(crashData);
			sendReports(crashList);
		} catch (Exception e) {
			throw new GalnofenException(e);
		}
	}

	public static void sendReports() {
		Cursor cursor = null;
		try {
			cursor = provider.find(COLUMNS);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				LinkedList<CrashData> crashList = new LinkedList<CrashData>();
				try {
					// If a row fails to load, the rows read so far are still sent.
					while (!cursor.isAfterLast()) {
						CrashData data = new CrashData(cursor);
						crashList.add(data);
						cursor.moveToNext();
					}
				} catch (Exception e) {
					log.d(e);
				}
				sendReports(crashList);
			}

		} catch (Exception e) {
			log.d(new GalnofenException(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static void sendReports(final LinkedList<CrashData> crashList)
			throws GalnofenException {
			// An empty list does nothing, even when offline.
			if (crashList.size() > 0) {
				// Not online?
				if (!context.isOnline()) {
					throw new GalnofenException("Network connection error");
				}
				try {
					// Set before execute so that handleResponse can find the row ids. Records
					// built from a fresh crash have id 0, which matches no autoincrement row, so
					// nothing is deleted for them.
					uploadData.set(crashList);
					log.d("Start to report crash");
					final JSONArray crashReports = new JSONArray();
					for (CrashData data : crashList) {
						crashReports.put(data.toJson());
					}
					services.getApiManager().execute(
							uploader.getApiMethod(), new JSONObject() {
								{
									put("crashReports", crashReports);
								}
							});
				} catch (Exception e) {
					uploadData.set(null);
					throw new GalnofenException(e);
				}
			}
	}
	
	/**
	 * Only a JSONException from building the API header is caught here. A database error from save
	 * propagates to the caller.
	 */
	public static void saveReport(Date occurTime, String stacktrace, String logcatContent) {
		try {
			CrashData crashData = new CrashData(occurTime, new ApiHeader(
					context).toJson().toString(), stacktrace, logcatContent);
			provider.save(crashData);
		} catch (JSONException e) {
			log.d(e);
		}
	}
	
	/**
	 * Number of logcat lines passed to -t when a crash is captured; the default is 1000.
	 */
	public static void setLogSize(int size){
		logSize = size;
	}
	
	public static int getLogSize(){
		return logSize;
	}

	public static void setFilter(String filter) {
		logFilter = filter;
	}

	public static String getFilter() {
		return logFilter;
	}

	public static void setLogging(boolean enable) {
		logEnable = enable;
	}

	public static boolean getLogging() {
		return logEnable;
	}
}
