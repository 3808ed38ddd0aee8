package galnofen.android.core.ui;

import org.json.JSONObject;

/**
 * How Galnofen shows a view.
 */
public class GalnofenViewStyle {
	private boolean scrollable = true;
	private boolean shouldWrapContent = true;

	public void mergeConfig(JSONObject config) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setShouldWrapContent(boolean shouldWrapContent) {
		this.shouldWrapContent = shouldWrapContent;
	}
}
