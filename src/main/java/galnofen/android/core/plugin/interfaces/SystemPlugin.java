package galnofen.android.core.plugin.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin that brings default envars; the settings' envars are merged over them.
 */
public interface SystemPlugin {

	JSONObject getDefaultEnvars() throws JSONException;
}
