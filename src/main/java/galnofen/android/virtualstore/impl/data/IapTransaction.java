package galnofen.android.virtualstore.impl.data;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of a package: its app store sku, the local price paid and the store's answer.
 */
public class IapTransaction {
    private final String transactionId = UUID.randomUUID().toString();
    private final String packageId;
    private final String appStoreSku;
    private String localPrice;
    private String purchaseResponse;

    public IapTransaction(String packageId, String appStoreSku) {
        this.packageId = packageId;
        this.appStoreSku = appStoreSku;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getAppStoreSku() {
        return appStoreSku;
    }

    /**
     * @return the local price recorded by the IAP plugin: <code>{"value", "ccy"}</code> as JSON, or null
     */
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

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("transactionId", transactionId).put("packageId", packageId).put("appStoreSku", appStoreSku)
                .putOpt("localPrice", localPrice).putOpt("purchaseResponse", purchaseResponse);
    }
}
