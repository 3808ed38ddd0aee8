/*
 * Holds, unchanged after construction, what GalnofenActivity shows: the view, the style that
 * decides wrap or fill sizing, and the callback center it reports to.
 */
package galnofen.android.core.ui;

import android.view.View;

import java.lang.ref.WeakReference;

import galnofen.android.core.callback.CallbackCenter;

/**
 * What {@link GalnofenActivity} shows: the view, its style, and where to report.
 */
public class GalnofenActivityMetadata {
	private final GalnofenViewStyle galnofenViewStyle;
	private final View view;
	/**
	 * Weak, so the shown activity does not keep the callback center alive; GalnofenActivity skips
	 * its callbacks once get returns null.
	 */
	private final WeakReference<CallbackCenter> callbackCenterRef;

	public GalnofenActivityMetadata(GalnofenViewStyle galnofenViewStyle, View view, WeakReference<CallbackCenter> callbackCenterRef) {
		this.galnofenViewStyle = galnofenViewStyle;
		this.view = view;
		this.callbackCenterRef = callbackCenterRef;
	}

	public GalnofenViewStyle getGalnofenViewStyle() {
		return galnofenViewStyle;
	}

	public View getView() {
		return view;
	}

	public WeakReference<CallbackCenter> getCallbackCenterRef() {
		return callbackCenterRef;
	}
}
