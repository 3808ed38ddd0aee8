package galnofen.android.virtualstore;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.util.annotations.AsurClass;
import galnofen.android.virtualstore.impl.IapManager;
import galnofen.android.virtualstore.impl.plugin.BaseIapPlugin;

/**
 * The game's store: purchases, restores and the packages' prices, through the loaded IAP plugin.
 * Results reach the {@link PurchaseStatusCallback} and {@link VirtualStoreCallback} set with
 * {@link Galnofen#setCallback}.
 */
@AsurClass
public class VirtualStore {

    /**
     * Buys a package; {@link PurchaseStatusCallback#onProductPackagePurchase} tells how it ends.
     */
    public static void purchase(String packageId, Activity activity) {
        getIapManager().purchase(packageId);
    }

    /**
     * Restores the packages the player owns; {@link PurchaseStatusCallback#onProductPackagesRestore} tells them.
     */
    public static void restore() {
        getIapManager().restore();
    }

    public static void queryProductPackages() {
        queryProductPackages(new ProductPackageQuery());
    }

    /**
     * Finds the packages of the given sections and ids (every package for an empty query) with
     * their app store info; {@link VirtualStoreCallback#onProductPackagesQuery} tells them.
     */
    public static void queryProductPackages(ProductPackageQuery query) {
        getIapManager().queryProductPackages(query);
    }

    private static IapManager getIapManager() {
        return Galnofen.getInstance().getPlugin(BaseIapPlugin.class).getIapManager();
    }
}
