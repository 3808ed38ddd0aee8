package galnofen.android.core.messages;

import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Hands a message (<code>{"ty": type, "body": ...}</code>) to the handler registered for its type.
 */
public class MessageRouter {
	private static final Logger log = new Logger(MessageRouter.class);

	public static void routeMessage(JSONObject message, MessageHandlerRegistry registry) {
		String type = message.optString("ty", null);
		MessageHandlerRegistry.MessageHandler handler = registry.getMessageHandler(type);
		if (handler == null) {
			log.d("no handler for message type " + type);
			return;
		}
		handler.handleMessage(message.optJSONObject("body"));
	}
}
