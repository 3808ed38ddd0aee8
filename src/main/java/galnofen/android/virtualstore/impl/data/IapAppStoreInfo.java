package galnofen.android.virtualstore.impl.data;

import galnofen.android.virtualstore.AppStoreInfo;

import org.json.JSONObject;

/**
 * The app store details for a sku.
 */
public class IapAppStoreInfo extends AppStoreInfo {

    public IapAppStoreInfo(JSONObject appStoreInfoJson) {
        super(appStoreInfoJson);
    }

    /**
     * Gets the currency the sku is priced in.
     * @return The currency the sku is priced in.
     */
    public String getCurrency() {
        // Empty string when info is null or has no currency key.
        String currency = "";
        if (info != null) {
            currency = info.optString("currency");
        }
        return currency;
    }

    /**
     * Gets the price for the sku.
     * @return the price for the sku.
     */
    public double getPrice() {
        double price = 0.0;
        // The has() check keeps a missing price at 0.0, because optDouble alone would return NaN.
        // A non-numeric price still gives NaN.
        if (info != null && info.has("price")) {
            price = info.optDouble("price");
        }
        return price;
    }

    /**
     * Gets the quantity of virtual item which a purchase of the sku should award.
     * @return the quantity of virtual item which a purchase of the sku should award, or 0 if this
     * is not known.
     */
    public int getVirtualQuantity() {
        // 0 when info is null, the key is absent, or the value is not a number.
        return (info != null ? info.optInt("virtualQty", 0) : 0);
    }
}
