package galnofen.android.virtualstore.impl.plugin.interfaces;

import android.app.Activity;

import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapAppStoreInfo;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;

/**
 * A plugin that buys through an app store.
 */
public interface IapPlugin {

    void login(Activity activity);

    void logout(Activity activity);

    void requestPurchase(IapPurchase iapPurchase) throws VirtualStoreException;

    void consumePackages();

    void restorePurchase(IapRestore iapRestore);

    /**
     * @return true when the app store can take a purchase on this device
     */
    boolean isPurchaseReady();

    IapAppStoreInfo getIapAppStoreInfo(String packageId);

    void checkSubscriptions(IapSubscriptionCheck iapSubscriptionCheck);
}
