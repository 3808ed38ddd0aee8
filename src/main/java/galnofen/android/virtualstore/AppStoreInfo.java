package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

/**
 * What the app store tells about a package's product.
 */
@AsurClass
public class AppStoreInfo {

    protected final JSONObject info;

    public AppStoreInfo(JSONObject info) {
        this.info = info;
    }

    /**
     * @return the price as the app store shows it to the player, with its currency
     */
    public String getLocalPriceWithCurrency() {
        return info.optString("localPrice") + " " + info.optString("localCurrency");
    }
}
