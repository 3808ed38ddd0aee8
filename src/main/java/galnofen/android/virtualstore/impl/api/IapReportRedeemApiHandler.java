/*
 * Handler tied to the iapReportRedeem API method; it sends each success or failure response,
 * together with its Api and payload, to the matching method of the IAP callback that
 * BaseIapApiHandler provides.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Handles the iapReportRedeem API call to the server.
 */
public class IapReportRedeemApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapReportRedeemApiHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getApiMethod() {
        return "iapReportRedeem";
    }

    @Override
    public void handleResponse(Api api, ApiPayload payload) {
        // The payload is passed on unparsed, and the callback interprets it.
        getIapApiCallback().onIapReportRedeemSuccess(api, payload);
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {
        getIapApiCallback().onIapReportRedeemFail(api, payload);
    }
}
