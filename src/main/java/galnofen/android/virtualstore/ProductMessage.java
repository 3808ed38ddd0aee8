package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

/**
 * A product granted to the player by a message: where it comes from, the product and its quantity.
 */
@AsurClass
public class ProductMessage {
    private final String source;
    private final String product;
    private final int quantity;

    public ProductMessage(String source, String product, int quantity) {
        this.source = source;
        this.product = product;
        this.quantity = quantity;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "Product:" + product + " qty:" + quantity + " source:" + source;
    }
}
