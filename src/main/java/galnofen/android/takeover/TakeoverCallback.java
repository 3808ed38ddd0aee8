package galnofen.android.takeover;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.takeover.exception.TakeoverException;

/**
 * Told how a takeover started by an application event goes.
 */
public interface TakeoverCallback extends GalnofenCallback {

	void onTakeoverRequestStart(TakeoverEvent takeoverEvent);

	/**
	 * The takeover's content is ready; call {@link TakeoverResponse#showBuiltInView()} to have
	 * Galnofen show it.
	 */
	void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse);

	void onTakeoverDismiss(TakeoverEvent takeoverEvent);

	void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException takeoverException);

	void onTakeoverRequestEnd(TakeoverEvent takeoverEvent);
}
