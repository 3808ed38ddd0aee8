package galnofen.android.virtualstore.impl.plugin;

import java.util.List;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;

/**
 * Base of the plugins that buy through an app store.
 */
public abstract class BaseIapPlugin extends BasePlugin {

    protected boolean isPackagesDetailsCached = false;

    @Override
    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Asks the app store for the details of the catalog's skus.
     */
    protected abstract void updateSkuDetails();

    public void requestPurchase(IapPurchase iapPurchase) throws VirtualStoreException {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<ProductPackage> getAllProductPackages() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAppStoreSku(String packageId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAppSku(String appStoreSku) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected boolean isPackageAvailable(String packageName) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void addIapRequest(String requestId, IapPurchase iapPurchase) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected IapPurchase getIapPurchase(String requestId) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void removeIapRequest(String requestId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public VirtualStorePackagesUpdateCallback getVirtualStorePackagesUpdateCallback() {
        throw new UnsupportedOperationException("not written yet");
    }

    public SubscriptionCallback getSubscriptionCallback() {
        throw new UnsupportedOperationException("not written yet");
    }

    public interface VirtualStorePackagesUpdateCallback {

        void onPackagesUpdate(VirtualStoreException error);
    }

    public interface SubscriptionCallback {

        void onCheck(IapSubscriptionCheck iapSubscriptionCheck, VirtualStoreException error);
    }
}
