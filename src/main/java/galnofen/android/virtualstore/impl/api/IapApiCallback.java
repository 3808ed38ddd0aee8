package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;

/**
 * Told the answers of the IAP API calls.
 */
public interface IapApiCallback {

    void onIapReportRedeemSuccess(Api api, ApiPayload payload);

    void onIapReportRedeemFail(Api api, ApiPayload payload);
}
