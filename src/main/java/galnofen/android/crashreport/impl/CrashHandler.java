/*
 * Runs as the process-wide uncaught exception handler. It records that a crash happened, tries to
 * upload a report right away, and stores the report on failure, before passing the crash on to the
 * handler it replaced. The stored flag and rows are read back on the next start through
 * CrashReport.
 */
package galnofen.android.crashreport.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import galnofen.android.util.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	private Logger log = new Logger(CrashHandler.class);
	private final String KEY_CRASHDETECT = "previousCrashDetect"; 
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	/**
	 * Static, so after one successful upload, later crashes in the same process only set the flag
	 * and are not reported again.
	 */
	private static boolean sendReport = true;

	// constructor
	public CrashHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler,
			Context context) {
		defaultExceptionHandler = pDefaultExceptionHandler;
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// The flag is committed synchronously first, so it is written even if report building or
		// sending fails and the process then dies.
		SharedPreferences settings = this.context.getSharedPreferences("crashReport", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_CRASHDETECT, true);
		editor.commit();

		if (sendReport) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String logcatContent = "";

			if (CrashReport.getLogging()) {
				try {
					// The filter is appended with no separator, so a non-empty filter must start
					// with a space. For example, size 1000 and an empty filter give "logcat -d -t
					// 1000".
					String cmd = "logcat -d -t " + CrashReport.getLogSize() + CrashReport.getFilter();
					log.d(cmd); 
					Process process = Runtime.getRuntime().exec(cmd);
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					StringBuilder log = new StringBuilder();
					String line;

					while ((line = bufferedReader.readLine()) != null) {
						log.append(line + "\n");
					}
					logcatContent = log.toString();
				} catch (IOException ex) {
					// The StringBuilder named log is scoped to the try block, so this log is the
					// Logger field.
					log.d(ex);
				}
			}
			try {
				CrashReport.sendReports(new Date(), result.toString(), logcatContent);
				sendReport = false;
			} catch (Exception ex) {
				CrashReport.saveReport(new Date(), result.toString(), logcatContent);
			}
		}

		// call original handler
		defaultExceptionHandler.uncaughtException(t, e);
	}
}
