/*
 * Bundles what one takeover load needs so it travels as a single value: the id, the Channel the
 * callback center gave for that id, the wrapping TakeoverCallback, the event, and the
 * TakeoverResponse built on that same callback and event. All fields are fixed at construction.
 */
package galnofen.android.takeover.impl;

import galnofen.android.core.callback.Channel;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

/**
 * One takeover being loaded: its id, its callback channel, the event and the response.
 */
public class TakeoverRequest {
	private final String takeoverId;
	/**
	 * Obtained from the callback center under takeoverId, so the id and the channel name the same
	 * takeover.
	 */
	private final Channel channel;
	private final TakeoverCallback callback;
	private final TakeoverEvent takeoverEvent;
	/**
	 * Its dismiss goes through the same callback, so a dismiss by the application also ends the
	 * request.
	 */
	private final TakeoverResponse takeoverResponse;

	public TakeoverRequest(String takeoverId, Channel channel, TakeoverCallback callback, TakeoverEvent takeoverEvent,
			TakeoverResponse takeoverResponse) {
		this.takeoverId = takeoverId;
		this.channel = channel;
		this.callback = callback;
		this.takeoverEvent = takeoverEvent;
		this.takeoverResponse = takeoverResponse;
	}

	public String getTakeoverId() {
		return takeoverId;
	}

	public Channel getChannel() {
		return channel;
	}

	public TakeoverCallback getCallback() {
		return callback;
	}

	public TakeoverEvent getTakeoverEvent() {
		return takeoverEvent;
	}

	public TakeoverResponse getTakeoverResponse() {
		return takeoverResponse;
	}
}
