/*
 * Wires crash reporting into the plugin framework: at startup it registers itself as a callback on
 * the default and system channels, initializes CrashReport and applies the logcat settings from
 * envars, and it reapplies those settings whenever envars change. Log capture is turned on only
 * when the logcat "enabled" flag is true and the app holds READ_LOGS. When a CrashReportCallback
 * is added, a crash flag kept in the "crashReport" shared preferences is passed on through
 * onPreviousSessionCrash and then cleared, so the flag is reported once until it is set again.
 */
package galnofen.android.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.crashreport.CrashReportCallback;
import galnofen.android.crashreport.impl.CrashReport;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that is in charge of reporting crashes and debugging. Crash reports can help developers
 * detect and correct offline crash of their application with little effort.
 *
 */
@Plugin(preload = true, version = "1.0")
public class CrashreportPlugin extends BaseSystemPlugin implements galnofen.android.core.plugin.interfaces.Plugin,
		SystemPlugin, CallbackChangeCallback, EnvarsLifecycleCallback {

	private Logger log = new Logger(CrashreportPlugin.class);
	private final String KEY_LOGCAT = "logcat";
	private final String KEY_ENABLED = "enabled";
	private final String KEY_LOGSIZE = "logSize";
	private final String KEY_FILTER = "filter";
	private final String KEY_CRASHDETECT = "previousCrashDetect";

	@Override
	public void init() {
		this.getGalnofenServices().getCallbackCenter().addCallback(this, this.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel(), this.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel());
		CrashReport.init(getGalnofenContext(), getGalnofenServices());
		
		JSONObject logcatJson = getEnvars().optJSONObject(KEY_LOGCAT);
		// A missing logcat object or a false or absent enabled flag makes no call at all here, so
		// nothing is switched off at startup.
		if (logcatJson != null && logcatJson.optBoolean(KEY_ENABLED, false)) {
			if (getGalnofenContext().getContext().getPackageManager().checkPermission("android.permission.READ_LOGS", getGalnofenContext().getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				CrashReport.setLogging(true);
				// A logSize of zero or below, including an absent key, leaves CrashReport's own
				// size in place.
				int logSize = logcatJson.optInt(KEY_LOGSIZE, 0);
				if (logSize > 0) {
					CrashReport.setLogSize(logSize);
				}
				
				JSONArray fJson = logcatJson.optJSONArray(KEY_FILTER);
				if (fJson != null) {
					CrashReport.setFilter(getFilter(fJson));
				}
			} else {
				log.d("Incomplete Permissions. Permission READ_LOGS is required.");
			}
		}
	}
	
	/**
	 * Builds a logcat filter spec by appending " tag:L" for each entry, mapping TRACE, DEBUG,
	 * INFO, WARNING, ERROR and SILENT (in any case) to V, D, I, W, E and S. With the default
	 * envars the result is " GALNOFEN:V *:S", with a leading space. An entry with an unknown
	 * level, or one lacking level or tag, is logged and skipped while the other entries still
	 * apply.
	 */
	private String getFilter(JSONArray fJson) {
		String filter = "";
		for (int i = 0; i < fJson.length(); i++) {
			JSONObject json;
			try {
				json = fJson.getJSONObject(i);
				if (json != null) {
					String level = json.getString("level");
					String tag = json.getString("tag");
					if (level.equalsIgnoreCase("TRACE")) {
						filter += " " + tag + ":V";
					} else if (level.equalsIgnoreCase("DEBUG")) {
						filter += " " + tag + ":D";
					} else if (level.equalsIgnoreCase("INFO")) {
						filter += " " + tag + ":I";
					} else if (level.equalsIgnoreCase("WARNING")) {
						filter += " " + tag + ":W";
					} else if (level.equalsIgnoreCase("ERROR")) {
						filter += " " + tag + ":E";
					} else if (level.equalsIgnoreCase("SILENT")) {
						filter += " " + tag + ":S";
					} else {
						log.d(tag + " is not a filter level.");
					}
				}
			} catch (JSONException e) {
				log.d(e);
			}
		}
		return filter;
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		JSONObject defaultEnvars = new JSONObject();
		// This top-level logSize sits beside the logcat object; init and onEnvarsUpdate read only
		// logcat.logSize, which is 1000 here.
		defaultEnvars.put(KEY_LOGSIZE, 100);
		JSONObject logcat = new JSONObject();
		logcat.put(KEY_ENABLED, false);
		logcat.put(KEY_LOGSIZE, 1000);
		JSONArray filter = new JSONArray();
		JSONObject mfilter = new JSONObject();
		mfilter.put("tag", "GALNOFEN");
		mfilter.put("level", "TRACE");
		filter.put(mfilter);
		// Together the two entries keep GALNOFEN output at every level and silence all other tags.
		JSONObject sfilter = new JSONObject();
		sfilter.put("tag", "*");
		sfilter.put("level", "SILENT");
		filter.put(sfilter);
		logcat.put(KEY_FILTER, filter);
		defaultEnvars.put(KEY_LOGCAT, logcat);
		return defaultEnvars;
	}

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		if (callback instanceof CrashReportCallback) {
			// The flag is cleared with commit only after onPreviousSessionCrash returns, so an
			// exception thrown from the callback leaves it set.
			SharedPreferences settings = getGalnofenContext().getContext().getSharedPreferences("crashReport", Context.MODE_PRIVATE);
	        boolean crashDetect = settings.getBoolean(KEY_CRASHDETECT, false); 
			if (crashDetect) {
				CrashReportCallback ccallback = this.getCallbackCenter().getCallback(CrashReportCallback.class);
				ccallback.onPreviousSessionCrash();
				SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean(KEY_CRASHDETECT, false);
		        editor.commit(); 
			}
		}
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
	}

	@Override
	public void onEnvarsUpdate() {
		JSONObject envars = getEnvars();
		// Unlike init, this can turn logging off: it stays on only while the enabled flag is true
		// and READ_LOGS is granted.
		CrashReport.setLogging(JsonHelper.traverse(envars, KEY_LOGCAT, KEY_ENABLED).asBoolean()
				&& getGalnofenContext().getContext().getPackageManager().checkPermission("android.permission.READ_LOGS", getGalnofenContext().getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
		int logSize = JsonHelper.traverse(envars, KEY_LOGCAT, KEY_LOGSIZE).asInt();
		if (logSize > 0) {
			CrashReport.setLogSize(logSize);
		}		
		// The filter is replaced only when the array is present; otherwise the one set earlier
		// stays in effect.
		JSONArray fJson = JsonHelper.traverse(envars, KEY_LOGCAT, KEY_FILTER).asJSONArray();
		if (fJson != null) {
			CrashReport.setFilter(getFilter(fJson));
		}
		
	}

	@Override
	public void onEnvarsLoad() {

	}
}
