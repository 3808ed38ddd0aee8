package galnofen.android.core.plugin;

import android.app.Activity;
import android.os.Bundle;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.task.Task;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Base of the Galnofen plugins: gives them the context, the services and their envars, and
 * empty activity lifecycle events to override.
 */
public abstract class BasePlugin implements GalnofenCallback {
	private static final Logger log = new Logger(BasePlugin.class);

	private GalnofenContext galnofenContext;
	private GalnofenServices galnofenServices;
	private JSONObject envars = new JSONObject();

	/**
	 * Called by Galnofen before {@link #init()}.
	 */
	public void attach(GalnofenContext galnofenContext, GalnofenServices galnofenServices, JSONObject envars) {
		this.galnofenContext = galnofenContext;
		this.galnofenServices = galnofenServices;
		this.envars = envars == null ? new JSONObject() : envars;
	}

	/**
	 * Merges envars sent by the server over the current ones.
	 */
	public void updateEnvars(JSONObject update) {
		envars = JsonHelper.mergeJSONObject(envars, update);
	}

	public abstract void init();

	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}

	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}

	public JSONObject getEnvars() {
		return envars;
	}

	/**
	 * Runs a task once its countdown has passed, on the main thread.
	 */
	public void runTask(Task task) {
		log.d("task " + task.getName() + " runs in " + task.getCountdown().getDelayMillis() + " ms");
		galnofenServices.getHandler().postDelayed(task, task.getCountdown().getDelayMillis());
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
