package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

/**
 * A virtual product of the game's store.
 */
@AsurClass
public class Product {
}
