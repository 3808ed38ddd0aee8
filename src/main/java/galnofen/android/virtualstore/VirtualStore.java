package galnofen.android.virtualstore;

import android.app.Activity;

import galnofen.android.util.annotations.AsurClass;

/**
 * The game's store: purchases, restores and the packages' prices, through the loaded IAP plugin.
 */
@AsurClass
public class VirtualStore {

    public static void purchase(String packageId, Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void restore() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void queryProductPackages() {
        queryProductPackages(new ProductPackageQuery());
    }

    public static void queryProductPackages(ProductPackageQuery query) {
        throw new UnsupportedOperationException("not written yet");
    }
}
