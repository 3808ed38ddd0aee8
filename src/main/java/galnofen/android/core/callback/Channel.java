/*
 * Keeps one channel's callbacks in a copy-on-write list, so CallbackCenter can iterate it during
 * adds and removes; add skips a callback already present and reports whether anything changed.
 */
package galnofen.android.core.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named group of callbacks in the {@link CallbackCenter}.
 */
public class Channel {
	private final CopyOnWriteArrayList<GalnofenCallback> callbacks = new CopyOnWriteArrayList<GalnofenCallback>();

	boolean add(GalnofenCallback callback) {
		return callbacks.addIfAbsent(callback);
	}

	boolean remove(GalnofenCallback callback) {
		return callbacks.remove(callback);
	}

	List<GalnofenCallback> getCallbacks() {
		return callbacks;
	}
}
