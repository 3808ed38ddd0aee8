/*
 * Callback told the results of store queries, each as a list together with the error that ended
 * the query, or null.
 */
package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;
import galnofen.android.virtualstore.exception.VirtualStoreException;

@AsurClass
public interface VirtualStoreCallback extends GalnofenCallback {

    void onProductPackagesQuery(List<ProductPackage> productPackages, VirtualStoreException error);

    void onProductsQuery(List<Product> products, VirtualStoreException error);
}
