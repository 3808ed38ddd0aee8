package galnofen.android.core.messages;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;

import org.json.JSONObject;

/**
 * Handles the push messages (type <code>p</code>) that grant the player a product
 * (<code>{"source": ..., "product": ..., "qty": ...}</code>): the application's
 * {@link ProductMessageCallback}s receive it as a {@link ProductMessage}.
 */
public class ProductMessageHandler implements MessageHandlerRegistry.MessageHandler {
	private static final Logger log = new Logger(ProductMessageHandler.class);
	public static final String TYPE = "p";

	private final CallbackCenter callbackCenter;

	public ProductMessageHandler(CallbackCenter callbackCenter) {
		this.callbackCenter = callbackCenter;
	}

	@Override
	public void handleMessage(JSONObject body) {
		String product = body == null ? null : body.optString("product", null);
		if (product != null) {
			ProductMessage productMessage = new ProductMessage(body.optString("source"), product, body.optInt("qty"));
			log.d("product message " + productMessage);
			callbackCenter.getCallback(ProductMessageCallback.class).onProductMessageReceive(productMessage);
		}
	}
}
