/*
 * Starts the SDK once per application: reads the JSON settings from assets, builds the shared
 * context and services, creates each plugin the settings name by reflection, and makes the
 * start-up call to the server. The one instance is static; start and setCallback lock on the
 * class, and callbacks set before there is an instance are kept in a pending list and attached
 * during init. After init the inner forwarder passes lifecycle calls of the tracked activity to
 * the system channel's ActivityLifecycleCallback, and it clears the instance when that activity
 * finishes for good.
 */
package galnofen.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.app.AppLaunchCallback;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.LaunchApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.network.NetworkStatusMonitor;
import galnofen.android.util.Conversion;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the Galnofen SDK. The game's activity starts it in its <code>onCreate</code>;
 * Galnofen then reads its settings (<code>assets/galnofen.json</code>), loads the plugins they
 * name, forwards the activity's lifecycle to them and makes its start-up call to the server.
 */
public class Galnofen {
	private static final Logger log = new Logger(Galnofen.class);
	private static final String SETTINGS_FILE = "galnofen.json";
	/**
	 * Prefix of the plugin class names built in loadPlugins.
	 */
	private static final String PLUGIN_PACKAGE = "galnofen.android.plugins.";
	private static final String KEY_LAST_LAUNCH = "lastLaunch";

	private static Galnofen instance;
	/**
	 * Holds callbacks set while no instance exists; init attaches them and then empties the list.
	 */
	private static final List<GalnofenCallback> pendingCallbacks = new CopyOnWriteArrayList<GalnofenCallback>();

	private final GalnofenContext galnofenContext;
	private final GalnofenServices galnofenServices;
	/**
	 * Keeps load order, so getPlugin returns the first loaded match and the launch call lists the
	 * plugins in load order.
	 */
	private final Map<String, BasePlugin> plugins = new LinkedHashMap<String, BasePlugin>();
	private final NetworkStatusMonitor networkStatusMonitor;
	private Activity activity;
	/**
	 * Becomes true only at the end of init's setup; AppEvents refuses to report events until then.
	 */
	private boolean ready = false;

	private Galnofen(Context context, JSONObject settings) {
		galnofenContext = new GalnofenContext(context, settings);
		galnofenServices = new GalnofenServices(galnofenContext);
		networkStatusMonitor = new NetworkStatusMonitor(context, galnofenServices.getCallbackCenter());
	}

	/**
	 * Starts Galnofen with the game's activity. Called again for a new activity of the same
	 * application, it only follows that activity.
	 */
	public static synchronized void start(Activity activity, Bundle savedInstanceState) {
		// Same application: the instance and its plugins are kept, only the new activity is
		// followed, and its onCreate is passed on to the plugins.
		if (instance != null && instance.galnofenContext.getContext() == activity.getApplicationContext()) {
			instance.activity = activity;
			instance.getActivityLifecycleCallback().onCreate(activity, savedInstanceState);
			return;
		}
		try {
			Context context = activity.getApplicationContext();
			// If reading the settings or init fails anywhere, the instance is set back to null, so
			// isReady stays false and a later start tries again.
			instance = new Galnofen(context, readSettings(context));
			instance.activity = activity;
			instance.init(savedInstanceState);
		} catch (Exception e) {
			log.e("Galnofen could not start", e);
			instance = null;
		}
	}

	private void init(Bundle savedInstanceState) throws JSONException {
		Context context = galnofenContext.getContext();
		CallbackCenter callbackCenter = galnofenServices.getCallbackCenter();
		// The monitor is both a system-channel callback and a connectivity broadcast receiver;
		// stop unregisters the receiver.
		callbackCenter.addCallbackToSystemChannel(networkStatusMonitor);
		context.registerReceiver(networkStatusMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The handler is given the plugins map itself, not a copy, so it sees the plugins loaded
		// just below when the launch answer arrives.
		galnofenServices.getApiHandlerRegistry().registerApiHandler(new LaunchApiHandler(galnofenContext, callbackCenter, plugins));
		loadPlugins(galnofenContext.getSettings().optJSONObject("plugins"));
		// Tells the system channel's listeners that the envars are loaded; this comes after every
		// plugin from the settings has been attached.
		callbackCenter.getCallback(EnvarsLifecycleCallback.class, callbackCenter.getChannelManager().getSystemChannel()).onEnvarsLoad();
		// Pending callbacks are attached only after the plugins; the list is then cleared so no
		// callback is added twice.
		for (GalnofenCallback callback : pendingCallbacks) {
			setCallback(callback);
		}
		pendingCallbacks.clear();
		// The activity's own onCreate has already passed when start runs, so it is delivered by
		// hand before the forwarder is registered for the later events.
		getActivityLifecycleCallback().onCreate(activity, savedInstanceState);
		((Application) context).registerActivityLifecycleCallbacks(new LifecycleForwarder());
		ready = true;

		SharedPreferences preferences = context.getSharedPreferences("galnofen", Context.MODE_PRIVATE);
		// 0 means no launch was recorded, and it is passed on as the first launch: on the first
		// run previous is 0 and the third argument is true; later runs pass the stored time of the
		// launch before.
		long previous = preferences.getLong(KEY_LAST_LAUNCH, 0);
		long current = System.currentTimeMillis();
		// commit writes synchronously, so the stored time is on disk before the launch listeners
		// run.
		preferences.edit().putLong(KEY_LAST_LAUNCH, current).commit();
		callbackCenter.getCallback(AppLaunchCallback.class).onAppLaunch(current, previous, previous == 0);
		callbackCenter.getCallback(AppSessionCallback.class).onNewSessionStart();

		try {
			JSONObject params = new JSONObject();
			// Sends the names of the plugins that loaded; names whose loading failed are absent.
			params.put("plugins", new JSONArray(new ArrayList<String>(plugins.keySet())));
			// The answer goes to the LaunchApiHandler registered above; a GalnofenException here
			// is only logged, and init still counts as done.
			galnofenServices.getApiManager().execute(LaunchApiHandler.METHOD, params);
		} catch (GalnofenException e) {
			log.e(e);
		}
	}

	private void loadPlugins(JSONObject settings) {
		if (settings == null) {
			return;
		}
		Iterator<String> names = settings.keys();
		while (names.hasNext()) {
			String name = names.next();
			// A settings key "webview" becomes galnofen.android.plugins.WebviewPlugin: the first
			// letter is upper-cased, the rest is kept, and "Plugin" is appended.
			String className = PLUGIN_PACKAGE + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Plugin";
			try {
				// Needs an accessible no-argument constructor, and the class must extend
				// BasePlugin and implement Plugin for the init call below; otherwise the cast
				// fails and the plugin is left out.
				BasePlugin plugin = (BasePlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				JSONObject envars = settings.optJSONObject(name);
				if (plugin instanceof SystemPlugin) {
					// System plugins get their default envars merged with the values from the
					// settings.
					envars = JsonHelper.mergeJSONObject(((SystemPlugin) plugin).getDefaultEnvars(), envars);
				}
				plugin.attach(galnofenContext, galnofenServices, envars);
				((Plugin) plugin).init();
				// Added only after attach and init succeed, so a plugin that throws is neither in
				// the map nor on the system channel.
				plugins.put(name, plugin);
				galnofenServices.getCallbackCenter().addCallbackToSystemChannel(plugin);
				log.d("plugin " + name + " loaded");
			} catch (Throwable e) {
				log.e("plugin " + name + " (" + className + ") left out", e);
			}
		}
	}

	private ActivityLifecycleCallback getActivityLifecycleCallback() {
		CallbackCenter callbackCenter = galnofenServices.getCallbackCenter();
		// Plugins are registered on the system channel, so lifecycle calls are looked up there.
		return callbackCenter.getCallback(ActivityLifecycleCallback.class, callbackCenter.getChannelManager().getSystemChannel());
	}

	private static JSONObject readSettings(Context context) throws IOException, JSONException {
		// Throws if the asset is missing or is not JSON; start then logs the error and keeps no
		// instance.
		return new JSONObject(Conversion.toString(context.getAssets().open(SETTINGS_FILE)));
	}

	public static boolean isReady() {
		return instance != null && instance.ready;
	}

	public static Galnofen getInstance() {
		return instance;
	}

	/**
	 * Registers the application's callbacks in the default channel; before Galnofen is started
	 * they are kept until it is.
	 */
	public static synchronized void setCallback(GalnofenCallback callback) {
		// Before a start, after a failed start or after a stop, the callback waits for the next
		// init.
		if (instance == null) {
			pendingCallbacks.add(callback);
		} else {
			CallbackCenter callbackCenter = instance.galnofenServices.getCallbackCenter();
			callbackCenter.addCallback(callback, callbackCenter.getChannelManager().getDefaultChannel());
		}
	}

	/**
	 * @return the cargo of the settings, values the application reads as it likes
	 */
	public static JSONObject getCargo() {
		// Returns an empty object instead of null, both when there is no instance and when the
		// settings have no cargo.
		JSONObject cargo = instance == null ? null : instance.galnofenContext.getSettings().optJSONObject("cargo");
		return cargo == null ? new JSONObject() : cargo;
	}

	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}

	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}

	/**
	 * @return the first loaded plugin of that type, or null
	 */
	public <T> T getPlugin(Class<T> type) {
		for (BasePlugin plugin : plugins.values()) {
			if (type.isInstance(plugin)) {
				return type.cast(plugin);
			}
		}
		return null;
	}

	private void stop() {
		galnofenContext.getContext().unregisterReceiver(networkStatusMonitor);
		// Clearing the instance lets a later start build a fresh one.
		instance = null;
	}

	/**
	 * Forwards the lifecycle of the game's activity to the plugins; Galnofen stops when that
	 * activity is destroyed for good.
	 */
	private class LifecycleForwarder implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity a, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity a) {
			// Only the activity given to the latest start is forwarded; the application's other
			// activities are ignored.
			if (a == activity) {
				getActivityLifecycleCallback().onStart(a);
			}
		}

		@Override
		public void onActivityResumed(Activity a) {
			if (a == activity) {
				getActivityLifecycleCallback().onResume(a);
			}
		}

		@Override
		public void onActivityPaused(Activity a) {
			if (a == activity) {
				getActivityLifecycleCallback().onPause(a);
			}
		}

		@Override
		public void onActivityStopped(Activity a) {
			if (a == activity) {
				getActivityLifecycleCallback().onStop(a);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
			if (a == activity) {
				getActivityLifecycleCallback().onDestroy(a);
				// A configuration change such as a rotation destroys and recreates the activity;
				// Galnofen keeps running, and the new activity's start call takes over.
				if (!a.isChangingConfigurations()) {
					((Application) galnofenContext.getContext()).unregisterActivityLifecycleCallbacks(this);
					synchronized (Galnofen.class) {
						// Stops only if no other instance has replaced this one in the meantime;
						// the class lock is the same one start and setCallback use.
						if (instance == Galnofen.this) {
							stop();
						}
					}
				}
			}
		}
	}
}
