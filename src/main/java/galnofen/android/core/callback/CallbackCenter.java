package galnofen.android.core.callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.util.Logger;

/**
 * Registry of the callbacks of the application and of Galnofen's parts, kept in channels.
 * {@link #getCallback(Class, Channel...)} hands out one object that forwards each call to every
 * callback of the asked type registered in the given channels.
 */
public class CallbackCenter {
	private static final Logger log = new Logger(CallbackCenter.class);

	private final ChannelManager channelManager = new ChannelManager();

	public ChannelManager getChannelManager() {
		return channelManager;
	}

	public Channel getChannel(String name) {
		return channelManager.getChannel(name);
	}

	public void addCallback(GalnofenCallback callback, Channel... channels) {
		boolean added = false;
		for (Channel channel : channels) {
			added |= channel.add(callback);
		}
		if (added) {
			getCallback(CallbackChangeCallback.class, channelManager.getSystemChannel()).onCallbackAdd(callback);
		}
	}

	public void addCallbackToSystemChannel(GalnofenCallback callback) {
		addCallback(callback, channelManager.getSystemChannel());
	}

	public void removeCallback(GalnofenCallback callback, Channel... channels) {
		boolean removed = false;
		for (Channel channel : channels) {
			removed |= channel.remove(callback);
		}
		if (removed) {
			getCallback(CallbackChangeCallback.class, channelManager.getSystemChannel()).onCallbackRemove(callback);
		}
	}

	public void removeCallback(GalnofenCallback callback, String channel) {
		removeCallback(callback, getChannel(channel));
	}

	public void removeCallbackOnSystemChannel(GalnofenCallback callback) {
		removeCallback(callback, channelManager.getSystemChannel());
	}

	/**
	 * @param type the callback interface
	 * @param channels the channels to call; none means the default and the system channel
	 * @return an object of <code>type</code> that forwards each call to every callback of that type
	 *         registered in the channels when the call is made
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCallback(final Class<T> type, Channel... channels) {
		final Channel[] targets = channels.length == 0
				? new Channel[] { channelManager.getDefaultChannel(), channelManager.getSystemChannel() } : channels;
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				for (Object callback : getCallbacks(type, targets)) {
					try {
						method.invoke(callback, args);
					} catch (InvocationTargetException e) {
						log.e(type.getSimpleName() + "." + method.getName() + " failed", e.getCause());
					}
				}
				return null;
			}
		});
	}

	private List<Object> getCallbacks(Class<?> type, Channel[] channels) {
		List<Object> found = new ArrayList<Object>();
		for (Channel channel : channels) {
			if (channel == null) {
				continue;
			}
			for (GalnofenCallback callback : channel.getCallbacks()) {
				if (type.isInstance(callback) && !containsSame(found, callback)) {
					found.add(callback);
				}
			}
		}
		return found;
	}

	private static boolean containsSame(List<Object> list, Object item) {
		for (Object o : list) {
			if (o == item) {
				return true;
			}
		}
		return false;
	}
}
