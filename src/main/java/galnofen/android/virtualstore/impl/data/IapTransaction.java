package galnofen.android.virtualstore.impl.data;

/**
 * One purchase of a package: its app store sku, the local price paid and the store's answer.
 */
public class IapTransaction {
    private final String packageId;
    private final String appStoreSku;
    private String localPrice;
    private String purchaseResponse;

    public IapTransaction(String packageId, String appStoreSku) {
        this.packageId = packageId;
        this.appStoreSku = appStoreSku;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getAppStoreSku() {
        return appStoreSku;
    }

    public String getLocalPrice() {
        return localPrice;
    }

    public void setLocalPrice(String localPrice) {
        this.localPrice = localPrice;
    }

    public String getPurchaseResponse() {
        return purchaseResponse;
    }

    public void setPurchaseResponse(String purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }
}
