package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface ProductMessageCallback extends GalnofenCallback {

    /**
     * Called when a message grants the player a product.
     */
    void onProductMessageReceive(ProductMessage productMessage);
}
