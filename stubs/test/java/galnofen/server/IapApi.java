package galnofen.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Galnofen server's IAP API (part of the server stand-in): <code>iapReportRedeem</code>
 * takes the result of a client's restore and redeems the app store skus of its valid purchase
 * responses (successful, with a receipt, not cancelled); a failed restore is answered with an error.
 */
class IapApi {

	static void register(GalnofenServer server) {
		server.setAnswer("iapReportRedeem", IapApi::reportRedeem);
	}

	private static JSONObject reportRedeem(JSONObject request) throws JSONException, GalnofenServer.ApiError {
		JSONObject params = request.getJSONObject("params");
		if (!"COMPLETED".equals(params.optString("redeemStatus"))) {
			throw new GalnofenServer.ApiError("REDEEM_FAILED", params.optString("error"));
		}
		JSONArray responses = params.optJSONArray("restoreResponses");
		JSONArray redeemedSkus = new JSONArray();
		for (int i = 0; responses != null && i < responses.length(); i++) {
			JSONObject response = responses.getJSONObject(i);
			if ("SUCCESSFUL".equals(response.optString("purchaseRequestStatus")) && response.has("receiptId") && !response.has("cancelDate")) {
				redeemedSkus.put(response.getString("sku"));
			}
		}
		return new JSONObject().put("redeemedSkus", redeemedSkus);
	}
}
