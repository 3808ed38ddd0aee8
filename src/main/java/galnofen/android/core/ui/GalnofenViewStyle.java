package galnofen.android.core.ui;

import org.json.JSONObject;

/**
 * How Galnofen shows a view.
 */
public class GalnofenViewStyle {
	private boolean scrollable = true;
	private boolean shouldWrapContent = true;

	/**
	 * Takes the values a style of the settings or of the server gives (<code>scrollable</code>).
	 */
	public void mergeConfig(JSONObject config) {
		if (config != null) {
			scrollable = config.optBoolean("scrollable", scrollable);
		}
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public boolean shouldWrapContent() {
		return shouldWrapContent;
	}

	public void setShouldWrapContent(boolean shouldWrapContent) {
		this.shouldWrapContent = shouldWrapContent;
	}
}
