package galnofen.android.util;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helpers to read and combine JSON documents.
 */
public class JsonHelper {
	private static final Logger log = new Logger(JsonHelper.class);

	/**
	 * Follows a path of names through nested objects.
	 * @param json the document to read, may be null
	 * @param path the names to follow
	 * @return the value at the end of the path, empty when any step is missing
	 */
	public static Traverse traverse(JSONObject json, String... path) {
		Object value = json;
		for (String name : path) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
		}
		return new Traverse(value == JSONObject.NULL ? null : value);
	}

	/**
	 * Merges two objects into a new one: the values of <code>over</code> replace those of
	 * <code>base</code>, nested objects are merged the same way.
	 */
	public static JSONObject mergeJSONObject(JSONObject base, JSONObject over) {
		JSONObject merged = new JSONObject();
		try {
			copy(base, merged);
			if (over != null) {
				Iterator<String> keys = over.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = over.get(key);
					Object current = merged.opt(key);
					if (value instanceof JSONObject && current instanceof JSONObject) {
						value = mergeJSONObject((JSONObject) current, (JSONObject) value);
					}
					merged.put(key, value);
				}
			}
		} catch (JSONException e) {
			log.d(e);
		}
		return merged;
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		if (from != null) {
			Iterator<String> keys = from.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				to.put(key, from.get(key));
			}
		}
	}

	/**
	 * Turns the extras of an intent into JSON. String values that hold a JSON object or array
	 * are parsed.
	 */
	public static JSONObject fromBundle(Bundle bundle) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) {
				value = fromBundle((Bundle) value);
			} else if (value instanceof String && ((String) value).trim().matches("(?s)^[\\[{].*")) {
				try {
					value = new JSONTokener((String) value).nextValue();
				} catch (JSONException e) {
					log.d("extra " + key + " is not JSON");
				}
			}
			json.put(key, JSONObject.wrap(value));
		}
		return json;
	}

	/**
	 * A value found by {@link JsonHelper#traverse(JSONObject, String...)}, read as the type asked for.
	 */
	public static class Traverse {
		private final Object value;

		Traverse(Object value) {
			this.value = value;
		}

		public String asString(String defaultValue) {
			return value == null ? defaultValue : value.toString();
		}

		public boolean asBoolean() {
			return asBoolean(false);
		}

		public boolean asBoolean(boolean defaultValue) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
				return Boolean.parseBoolean((String) value);
			}
			return defaultValue;
		}

		public int asInt() {
			return asInt(0);
		}

		public int asInt(int defaultValue) {
			return (int) asLong(defaultValue);
		}

		public long asLong(long defaultValue) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			if (value instanceof String) {
				try {
					return (long) Double.parseDouble((String) value);
				} catch (NumberFormatException e) {
					return defaultValue;
				}
			}
			return defaultValue;
		}

		public JSONObject asJSONObject() {
			return value instanceof JSONObject ? (JSONObject) value : null;
		}

		public JSONArray asJSONArray() {
			return value instanceof JSONArray ? (JSONArray) value : null;
		}
	}
}
