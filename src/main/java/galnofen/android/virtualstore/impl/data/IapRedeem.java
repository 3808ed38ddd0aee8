/*
 * Holds the outcome of a redeem: a status, an optional error and the skus involved, where each sku
 * pairs a package id and an app store sku with its purchase response JSON. getParams turns this
 * state into request parameters whose keys depend on the status, and getSkuJSONArray serializes
 * every sku. The status must be set before getParams is called.
 */
package galnofen.android.virtualstore.impl.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details about a redeem instruction from the Galnofen Server.
 */
public class IapRedeem {

    /**
     * The status decides which extra key getParams adds.
     */
    public enum RedeemStatus {
        COMPLETED, FAILED;
    }

    /**
     * Read only when the status is FAILED; getParams calls toString on it, so a FAILED redeem
     * needs this value set.
     */
    private GalnofenException galnofenException;
    /**
     * Null until setRedeemStatus is called; getParams calls name() on it, so it must be set first.
     */
    private RedeemStatus redeemStatus;
    /**
     * Starts empty and grows only through addSku, keeping insertion order.
     */
    private List<Sku> skus = new ArrayList<Sku>();
    private String iapPluginName;


    public IapRedeem(String iapPluginName) {
        this.iapPluginName = iapPluginName;
    }

    public String getIapPluginName() {
        return iapPluginName;
    }

    public RedeemStatus getRedeemStatus() {
        return redeemStatus;
    }


    public void setRedeemStatus(RedeemStatus redeemStatus) {
        this.redeemStatus = redeemStatus;
    }

    public GalnofenException getGalnofenException() {
        return galnofenException;
    }

    public void setGalnofenException(GalnofenException galnofenException) {
        this.galnofenException = galnofenException;
    }

    public void addSku(Sku sku) {
        skus.add(sku);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Sku> getSkus() {
        return skus;
    }

    /**
     * Produces one JSON object per sku in list order; an empty list gives an empty array.
     */
    public JSONArray getSkuJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (Sku sku : skus) {
            jsonArray.put(sku.toJson());
        }
        return jsonArray;
    }

    /**
     * redeemStatus is always added as the enum name. COMPLETED adds restoreResponses, holding the
     * purchase responses in sku order, and FAILED adds error as the exception's toString. For
     * example, COMPLETED with two skus yields {redeemStatus: "COMPLETED", restoreResponses: [r1,
     * r2]}.
     */
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("redeemStatus", getRedeemStatus().name());
        if (getRedeemStatus() == RedeemStatus.COMPLETED) {
            JSONArray purchaseResponses = new JSONArray();
            for (IapRedeem.Sku sku : getSkus()) {
                purchaseResponses.put(sku.getPurchaseResponse());
            }
            params.put("restoreResponses", purchaseResponses);
        } else if (getRedeemStatus() == RedeemStatus.FAILED) {
            params.put("error", galnofenException.toString());
        }
        return params;
    }

    /**
     * A single sku within a redeem; every field can be replaced through its setter.
     */
    public static class Sku {
        private JSONObject purchaseResponse;
        private String packageId;
        private String appStoreSku;

        public Sku(String packageId, String appStoreSku, JSONObject purchaseResponse) {
            this.packageId = packageId;
            this.appStoreSku = appStoreSku;
            this.purchaseResponse = purchaseResponse;
        }

        public String getPackageId() {
            return packageId;
        }

        public void setPackageId(String packageId) {
            this.packageId = packageId;
        }

        public String getAppStoreSku() {
            return appStoreSku;
        }

        public void setAppStoreSku(String appStoreSku) {
            this.appStoreSku = appStoreSku;
        }

        public JSONObject getPurchaseResponse() {
            return purchaseResponse;
        }

        public void setPurchaseResponse(JSONObject purchaseResponse) {
            this.purchaseResponse = purchaseResponse;
        }

        /**
         * In org.json, put with a null value removes the key instead of storing it, so any null
         * field is missing from the output.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("purchaseResponse", purchaseResponse);
                jsonObject.put("packageId", packageId);
                jsonObject.put("appStoreSku", appStoreSku);
            } catch (JSONException e) {
                // A JSONException is only logged at debug level, and the keys already put are
                // still returned.
                Logger.getLogger(IapRedeem.class).d(e);
            }

            return jsonObject;
        }
    }
}
