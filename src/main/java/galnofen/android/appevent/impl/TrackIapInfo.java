package galnofen.android.appevent.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is tracked of an in-app purchase: one package bought in one transaction, at the local price
 * the app store gave (unknown until it is recorded).
 */
public class TrackIapInfo {
    private final String transactionId;
    private final String appStore;
    private final String appStoreSku;
    private final String packageId;
    private final String category;
    private String currency;
    private double price;

    /**
     * @param localPrice the local price recorded for the transaction, <code>{"value", "ccy"}</code> as JSON, or null
     */
    public TrackIapInfo(String transactionId, String appStore, String appStoreSku, String packageId, String category, String localPrice) {
        this.transactionId = transactionId;
        this.appStore = appStore;
        this.appStoreSku = appStoreSku;
        this.packageId = packageId;
        this.category = category;
        if (localPrice != null) {
            try {
                JSONObject json = new JSONObject(localPrice);
                currency = json.optString("ccy", null);
                price = json.optDouble("value", 0);
            } catch (JSONException e) {
            }
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAppStore() {
        return appStore;
    }

    public String getAppStoreSku() {
        return appStoreSku;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getCategory() {
        return category;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }

    public double getRevenue() {
        return price * getQuantity();
    }

    public double getTax() {
        return 0;
    }

    public double getShippingCost() {
        return 0;
    }

    public long getQuantity() {
        return 1;
    }
}
