/*
 * Ties a purchase's transaction to the manager that asked for it and to the listener told how it
 * ends; all three are fixed at construction. IapManager passes itself as both manager and
 * listener, so checks it fails before reaching the app store end through the same listener
 * methods.
 */
package galnofen.android.virtualstore.impl.data;

import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.IapManager;

/**
 * A purchase asked of the IAP plugin, and who to tell how it ends.
 */
public class IapPurchase {
    private final IapManager manager;
    private final IapTransaction iapTransaction;
    private final IapPurchaseListener iapPurchaseListener;

    public IapPurchase(IapManager manager, IapTransaction iapTransaction, IapPurchaseListener iapPurchaseListener) {
        this.manager = manager;
        this.iapTransaction = iapTransaction;
        this.iapPurchaseListener = iapPurchaseListener;
    }

    public IapManager getManager() {
        return manager;
    }

    public IapTransaction getIapTransaction() {
        return iapTransaction;
    }

    public IapPurchaseListener getIapPurchaseListener() {
        return iapPurchaseListener;
    }

    /**
     * In IapManager, the message of the error given to onIapFailed decides whether the end is
     * tracked as a cancel or as a failure.
     */
    public interface IapPurchaseListener {

        void onIapSuccess(IapPurchase iapPurchase);

        void onIapFailed(IapPurchase iapPurchase, VirtualStoreException error);
    }
}
