package galnofen.android.util;

import org.json.JSONObject;

/**
 * Maps names to the values an envars object gives them.
 */
public class Mappings {
	private final JSONObject mappings;

	public Mappings(JSONObject mappings) {
		this.mappings = mappings;
	}

	/**
	 * @return the value mapped to the name, or null
	 */
	public String map(String name) {
		return mappings == null || mappings.isNull(name) ? null : mappings.optString(name);
	}
}
