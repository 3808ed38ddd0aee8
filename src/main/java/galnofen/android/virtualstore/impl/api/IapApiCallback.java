package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told the answers of the IAP API calls; registered in the system channel.
 */
public interface IapApiCallback extends GalnofenCallback {

    void onIapReportRedeemSuccess(Api api, ApiPayload payload);

    void onIapReportRedeemFail(Api api, ApiPayload payload);
}
