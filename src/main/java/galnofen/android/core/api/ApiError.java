package galnofen.android.core.api;

/**
 * The error the server answered an API call with.
 */
public class ApiError {
	private final String type;
	private final String subtype;

	public ApiError(String type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	@Override
	public String toString() {
		return type + "/" + subtype;
	}
}
