package galnofen.android.core.callback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the channels of a {@link CallbackCenter}: the default channel (the application's
 * callbacks), the system channel (Galnofen's own parts and plugins) and named channels.
 */
public class ChannelManager {
	private static final String DEFAULT_CHANNEL = "@default";
	private static final String SYSTEM_CHANNEL = "@system";

	private final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

	public Channel getDefaultChannel() {
		return getChannel(DEFAULT_CHANNEL);
	}

	public Channel getSystemChannel() {
		return getChannel(SYSTEM_CHANNEL);
	}

	/**
	 * @return the channel of that name, made when first asked for
	 */
	public Channel getChannel(String name) {
		Channel channel = channels.get(name);
		if (channel == null) {
			channels.putIfAbsent(name, new Channel());
			channel = channels.get(name);
		}
		return channel;
	}
}
