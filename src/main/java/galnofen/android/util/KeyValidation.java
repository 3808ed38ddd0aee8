package galnofen.android.util;

/**
 * Checks the names an application gives its data.
 */
public class KeyValidation {
	/**
	 * Names starting with this prefix belong to Galnofen.
	 */
	public static final String RESERVED_PREFIX = "galnofen.";

	/**
	 * @return the name, when it is not in Galnofen's reserved namespace
	 * @throws IllegalArgumentException when it is
	 */
	public static String validateReservedNamespace(String name) {
		if (name != null && name.trim().toLowerCase().startsWith(RESERVED_PREFIX)) {
			throw new IllegalArgumentException(String.format("%s is in the reserved namespace %s", name, RESERVED_PREFIX));
		}
		return name;
	}
}
