/*
 * Drives the game store's purchases, restores and package queries between the IAP plugin, the
 * server and the callbacks found in the callback center. A purchase is checked and handed to the
 * plugin inside an IapPurchase whose listener is this manager, so its outcome comes back through
 * onIapSuccess or onIapFailed. A restore goes to the plugin the same way; both of its app store
 * outcomes are then sent to the server, and the server's answer returns through the IapApiCallback
 * methods. Package queries wait in pendingQueries until the plugin calls onPackagesUpdate, the
 * only state this manager changes after construction.
 */
package galnofen.android.virtualstore.impl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageQuery;
import galnofen.android.virtualstore.PurchaseStatusCallback;
import galnofen.android.virtualstore.VirtualStoreCallback;
import galnofen.android.virtualstore.exception.VirtualStoreAppStoreSkuNotAvailableException;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.exception.VirtualStoreProductPackageNotFoundException;
import galnofen.android.virtualstore.exception.VirtualStoreRestoreException;
import galnofen.android.virtualstore.impl.api.IapApiCallback;
import galnofen.android.virtualstore.impl.api.IapReportRedeemApiHandler;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRedeem;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.plugin.BaseIapPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the purchases and restores of the virtual store through the IAP plugin. A purchase ends in
 * {@link PurchaseStatusCallback#onProductPackagePurchase}; a restore is reported to the server
 * (<code>iapReportRedeem</code>), whose answer, the skus it redeems, ends in
 * {@link PurchaseStatusCallback#onProductPackagesRestore}. {@link TrackIapCallback}s hear each step.
 */
public class IapManager implements IapPurchase.IapPurchaseListener, IapRestore.IapRestoreListener, IapApiCallback,
        BaseIapPlugin.VirtualStorePackagesUpdateCallback, BaseIapPlugin.SubscriptionCallback {
    private static final Logger log = new Logger(IapManager.class);

    /**
     * The app store's answer to a purchase the player did not pay for (cancelled it or could not pay).
     */
    private static final String PURCHASE_NOT_PAID = "FAILED";

    /**
     * Source of the catalog's packages, the mapping between package ids and app store skus, and
     * the app store requests.
     */
    private final BaseIapPlugin iapPlugin;
    private final GalnofenServices galnofenServices;
    private final CallbackCenter callbackCenter;
    private final IapStore iapStore;
    /**
     * Filled by queryProductPackages and emptied by onPackagesUpdate; it holds a query only
     * between those two calls.
     */
    private final List<ProductPackageQuery> pendingQueries = new ArrayList<ProductPackageQuery>();

    public IapManager(BaseIapPlugin iapPlugin, GalnofenServices galnofenServices) {
        this.iapPlugin = iapPlugin;
        this.galnofenServices = galnofenServices;
        this.callbackCenter = galnofenServices.getCallbackCenter();
        this.iapStore = new IapStore(galnofenServices.getStore());
        // Gives iapReportRedeem calls a handler; BaseIapApiHandler sends that handler's answers to
        // the IapApiCallback of the system channel.
        galnofenServices.getApiHandlerRegistry().registerApiHandler(new IapReportRedeemApiHandler(galnofenServices));
        // Joining the system channel is what lets the redeem handler find this manager, so the
        // server's restore answers reach onIapReportRedeemSuccess and onIapReportRedeemFail.
        callbackCenter.addCallbackToSystemChannel(this);
    }

    public IapStore getIapStore() {
        return iapStore;
    }

    public void purchase(String packageId) {
        // The sku comes from the plugin and may be null; this manager is passed both as the
        // purchase's owner and as its listener.
        IapPurchase iapPurchase = new IapPurchase(this, new IapTransaction(packageId, iapPlugin.getAppStoreSku(packageId)), this);
        // The request is tracked before any check, so a purchase that fails its checks still shows
        // a request event followed by a fail event.
        getTrackIapCallback().onPurchaseEventRequest(getTrackIapInfo(iapPurchase));
        try {
            // The checks run in order: an id missing from the catalog fails as not found, and a
            // catalog package without an app store sku fails as sku not available.
            if (iapPlugin.getProductPackage(packageId) == null) {
                throw new VirtualStoreProductPackageNotFoundException(String.format(VirtualStoreException.PACKAGE_NOT_FOUND, packageId));
            }
            if (iapPurchase.getIapTransaction().getAppStoreSku() == null) {
                throw new VirtualStoreAppStoreSkuNotAvailableException(String.format(VirtualStoreException.SKU_NOT_FOUND, packageId));
            }
            iapPlugin.requestPurchase(iapPurchase);
        } catch (VirtualStoreException e) {
            // Failures found here take the same path as app store failures, so the caller always
            // hears of the purchase through onProductPackagePurchase.
            onIapFailed(iapPurchase, e);
        }
    }

    @Override
    public void onIapSuccess(IapPurchase iapPurchase) {
        getTrackIapCallback().onPurchaseEventComplete(getTrackIapInfo(iapPurchase));
        // The package handed over is never null, because getProductPackage falls back to a bare
        // package when the catalog has none.
        getPurchaseStatusCallback().onProductPackagePurchase(getProductPackage(iapPurchase.getIapTransaction().getPackageId()), null);
    }

    @Override
    public void onIapFailed(IapPurchase iapPurchase, VirtualStoreException error) {
        log.d("purchase of %s failed: %s", iapPurchase.getIapTransaction().getPackageId(), error.getMessage());
        // Only an error whose message is exactly FAILED is tracked as a cancel; any other message,
        // say "timeout", is tracked as a failure with the params {error=timeout}.
        if (PURCHASE_NOT_PAID.equals(error.getMessage())) {
            getTrackIapCallback().onPurchaseEventCancel(getTrackIapInfo(iapPurchase));
        } else {
            getTrackIapCallback().onPurchaseEventFail(getTrackIapInfo(iapPurchase), getErrorParams(error.getMessage()));
        }
        getPurchaseStatusCallback().onProductPackagePurchase(getProductPackage(iapPurchase.getIapTransaction().getPackageId()), error);
    }

    public void restore() {
        getTrackIapCallback().onRestoreEventRequest();
        // When the plugin cannot take purchases, the restore fails at once with
        // STORE_NOT_AVAILABLE and nothing is sent to the server.
        if (iapPlugin.isPurchaseReady()) {
            iapPlugin.restorePurchase(new IapRestore(iapPlugin.getName(), this));
        } else {
            onRestoreFailed(new VirtualStoreRestoreException(VirtualStoreException.STORE_NOT_AVAILABLE));
        }
    }

    @Override
    public void onIapRestoreSuccess(IapRestore iapRestore) {
        // A successful app store restore is still not reported to the player here; only the
        // server's answer ends it.
        reportRedeem(iapRestore, IapRedeem.RedeemStatus.COMPLETED);
    }

    @Override
    public void onIapRestoreFailed(IapRestore iapRestore) {
        // A failed app store restore is reported to the server too, marked FAILED, and ends like a
        // success, through the server's answer.
        reportRedeem(iapRestore, IapRedeem.RedeemStatus.FAILED);
    }

    private void reportRedeem(IapRestore iapRestore, IapRedeem.RedeemStatus redeemStatus) {
        // The status goes on the restore before its params are copied into the request body.
        iapRestore.setRedeemStatus(redeemStatus);
        try {
            // The answer is expected through the IapApiCallback methods; only an ApiException
            // thrown by this call ends the restore here.
            galnofenServices.getApiManager().execute("iapReportRedeem", new JSONObject(iapRestore.getParams()));
        } catch (ApiException e) {
            onRestoreFailed(new VirtualStoreRestoreException(e));
        }
    }

    /**
     * The server's answer names the app store skus it redeemed.
     */
    @Override
    public void onIapReportRedeemSuccess(Api api, ApiPayload payload) {
        List<ProductPackage> productPackages = new ArrayList<ProductPackage>();
        List<String> packageIds = new ArrayList<String>();
        JSONArray redeemedSkus = payload.getApiParams().getParams().optJSONArray("redeemedSkus");
        // A missing redeemedSkus array skips the loop, so the restore succeeds with no packages
        // and an empty packageIds value.
        for (int i = 0; redeemedSkus != null && i < redeemedSkus.length(); i++) {
            // App store skus are turned back into package ids and skus the plugin cannot map are
            // dropped: for ["sku.a","sku.x"] with only sku.a mapped to "gems", the result holds
            // the gems package and packageIds is "gems".
            String packageId = iapPlugin.getAppSku(redeemedSkus.optString(i));
            if (packageId != null) {
                productPackages.add(getProductPackage(packageId));
                packageIds.add(packageId);
            }
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("packageIds", TextUtils.join(",", packageIds));
        getTrackIapCallback().onRestoreEventComplete(params);
        getPurchaseStatusCallback().onProductPackagesRestore(productPackages, null);
    }

    @Override
    public void onIapReportRedeemFail(Api api, ApiPayload payload) {
        // String.valueOf turns a missing API error into the text "null", so the error message is
        // never null here.
        onRestoreFailed(new VirtualStoreRestoreException(String.valueOf(payload.getApiError())));
    }

    private void onRestoreFailed(VirtualStoreRestoreException error) {
        log.d("restore failed: %s", error.getMessage());
        getTrackIapCallback().onRestoreEventFail(getErrorParams(error.getMessage()));
        // A failed restore hands over an empty list, never null, together with the error.
        getPurchaseStatusCallback().onProductPackagesRestore(new ArrayList<ProductPackage>(), error);
    }

    public void queryProductPackages(ProductPackageQuery query) {
        // Every call asks the plugin to cache the details again, even while earlier queries still
        // wait; the answer arrives in onPackagesUpdate.
        pendingQueries.add(query);
        iapPlugin.cachePackagesDetails();
    }

    /**
     * Answers the queries waiting for the details of the catalog's skus.
     */
    @Override
    public void onPackagesUpdate(VirtualStoreException error) {
        // The queries are copied and the list cleared first, so a query added while the callbacks
        // below run waits for the next update and the loop never walks a list that is changing.
        List<ProductPackageQuery> queries = new ArrayList<ProductPackageQuery>(pendingQueries);
        pendingQueries.clear();
        for (ProductPackageQuery query : queries) {
            List<ProductPackage> productPackages = new ArrayList<ProductPackage>();
            for (ProductPackage productPackage : iapPlugin.getAllProductPackages()) {
                // An error gives every waiting query an empty list; an empty set of sections or
                // ids filters nothing, so sections [gems] with no ids returns every package of the
                // gems section.
                if (error == null && (query.getSections().isEmpty() || query.getSections().contains(productPackage.getSection()))
                        && (query.getPackageIds().isEmpty() || query.getPackageIds().contains(productPackage.getPackageId()))) {
                    productPackages.add(productPackage);
                }
            }
            // Each waiting query gets its own callback, even when two queries are the same.
            callbackCenter.getCallback(VirtualStoreCallback.class).onProductPackagesQuery(productPackages, error);
        }
    }

    @Override
    public void onCheck(IapSubscriptionCheck iapSubscriptionCheck, VirtualStoreException error) {
        // The result of a subscription check is only logged; no callback hears of it.
        if (error == null) {
            log.d("subscriptions: %s", iapSubscriptionCheck.getSkuJSONArray());
        } else {
            log.d("subscription check failed: %s", error.getMessage());
        }
    }

    /**
     * @return the catalog's package, or a package of that id alone when the catalog has none
     */
    private ProductPackage getProductPackage(String packageId) {
        ProductPackage productPackage = iapPlugin.getProductPackage(packageId);
        // The fallback package has the asked id, no section, a price of 0 and no app store info.
        return productPackage != null ? productPackage : new ProductPackage(packageId, null, 0, null);
    }

    private TrackIapInfo getTrackIapInfo(IapPurchase iapPurchase) {
        IapTransaction iapTransaction = iapPurchase.getIapTransaction();
        // Built anew for each tracked event from the transaction; the section is null when the
        // catalog has no such package.
        return new TrackIapInfo(iapTransaction.getTransactionId(), iapPlugin.getName(), iapTransaction.getAppStoreSku(), iapTransaction.getPackageId(),
                getProductPackage(iapTransaction.getPackageId()).getSection(), iapTransaction.getLocalPrice());
    }

    private static HashMap<String, String> getErrorParams(String message) {
        HashMap<String, String> error = new HashMap<String, String>();
        error.put("error", message);
        return error;
    }

    private TrackIapCallback getTrackIapCallback() {
        // The callbacks are looked up in the callback center on each call rather than held by the
        // manager.
        return callbackCenter.getCallback(TrackIapCallback.class);
    }

    private PurchaseStatusCallback getPurchaseStatusCallback() {
        return callbackCenter.getCallback(PurchaseStatusCallback.class);
    }
}
