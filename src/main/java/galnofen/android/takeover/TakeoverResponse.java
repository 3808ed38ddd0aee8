package galnofen.android.takeover;

import android.view.View;

/**
 * The loaded content of a takeover, handed to the application.
 */
public class TakeoverResponse {
	private final TakeoverCallback callback;
	private final TakeoverEvent takeoverEvent;
	private boolean showBuiltInView = false;
	private View customView;

	public TakeoverResponse(TakeoverCallback callback, TakeoverEvent takeoverEvent) {
		this.callback = callback;
		this.takeoverEvent = takeoverEvent;
	}

	/**
	 * Asks Galnofen to show the content in its own activity.
	 */
	public void showBuiltInView() {
		showBuiltInView = true;
	}

	public boolean isShowBuiltInView() {
		return showBuiltInView;
	}

	public View getCustomView() {
		return customView;
	}

	public void setCustomView(View customView) {
		this.customView = customView;
	}

	/**
	 * Tells Galnofen the application closed the content it showed itself.
	 */
	public void dismiss() {
		callback.onTakeoverDismiss(takeoverEvent);
	}
}
