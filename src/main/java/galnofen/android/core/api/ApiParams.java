package galnofen.android.core.api;

import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

/**
 * The params of an API call: those sent, with those of the answer over them.
 */
public class ApiParams {
	private final JSONObject params;

	public ApiParams(JSONObject params) {
		this.params = params;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getParamAsString(String name) {
		return JsonHelper.traverse(params, name).asString(null);
	}

	public JSONObject getParamAsJson(String name) {
		return params.optJSONObject(name);
	}

	public JsonHelper.Traverse getParamTraverse(String name) {
		return JsonHelper.traverse(params, name);
	}
}
