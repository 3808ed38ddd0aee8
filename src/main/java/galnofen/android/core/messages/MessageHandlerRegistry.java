package galnofen.android.core.messages;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The handlers of the messages Galnofen receives, by message type.
 */
public class MessageHandlerRegistry {
	private final ConcurrentHashMap<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();

	public void registerMessageHandler(String type, MessageHandler handler) {
		handlers.put(type, handler);
	}

	public MessageHandler getMessageHandler(String type) {
		return type == null ? null : handlers.get(type);
	}

	/**
	 * Handles the body of one message.
	 */
	public interface MessageHandler {
		void handleMessage(JSONObject body);
	}
}
