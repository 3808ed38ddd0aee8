/*
 * Callback interface for purchase and restore outcomes; each method receives the result together
 * with a VirtualStoreException parameter.
 */
package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;
import galnofen.android.util.annotations.AsurMethod;
import galnofen.android.virtualstore.exception.VirtualStoreException;

@AsurClass
public interface PurchaseStatusCallback extends GalnofenCallback {

    void onProductPackagePurchase(ProductPackage productPackage, VirtualStoreException error);
    
    /**
     * This is the only method here that carries AsurMethod, and it sets asurName to its own Java
     * name.
     */
    @AsurMethod(asurName = "onProductPackagesRestore")
    void onProductPackagesRestore(List<ProductPackage> productPackages, VirtualStoreException error);
}
