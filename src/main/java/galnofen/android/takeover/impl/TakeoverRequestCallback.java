/*
 * Wraps the application's TakeoverCallback, logging each step before forwarding it, and ends the
 * request itself after a dismiss or a fail. Since both paths and direct calls reach
 * onTakeoverRequestEnd, the ended flag lets the end reach the application once per instance, so
 * one instance serves one takeover.
 */
package galnofen.android.takeover.impl;

import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.util.Logger;

/**
 * The callback of one takeover: tells the application's takeover callbacks how it goes, and ends
 * the request once the takeover is dismissed or has failed.
 */
public class TakeoverRequestCallback implements TakeoverCallback {
	private static final Logger log = new Logger(TakeoverRequestCallback.class);

	/**
	 * The application's takeover callback, as the callback center returns it for the type.
	 */
	private final TakeoverCallback callback;
	/**
	 * Set by the first end; any later end is dropped.
	 */
	private boolean ended = false;

	public TakeoverRequestCallback(TakeoverCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
		log.d("takeover of " + takeoverEvent.getEvent() + " starts");
		callback.onTakeoverRequestStart(takeoverEvent);
	}

	@Override
	public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
		log.d("takeover of " + takeoverEvent.getEvent() + " loaded");
		callback.onTakeoverLoad(takeoverEvent, takeoverResponse);
	}

	@Override
	public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
		log.d("takeover of " + takeoverEvent.getEvent() + " dismissed");
		callback.onTakeoverDismiss(takeoverEvent);
		// The application hears dismiss before end.
		onTakeoverRequestEnd(takeoverEvent);
	}

	@Override
	public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException takeoverException) {
		log.d("takeover of " + takeoverEvent.getEvent() + " failed: " + takeoverException);
		callback.onTakeoverFail(takeoverEvent, takeoverException);
		// A fail ends the request as a dismiss does, so no further end is forwarded afterwards.
		onTakeoverRequestEnd(takeoverEvent);
	}

	@Override
	public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
		// Example: a fail followed by a dismiss forwards both, but the end only once, right after
		// the fail.
		if (!ended) {
			ended = true;
			callback.onTakeoverRequestEnd(takeoverEvent);
		}
	}
}
