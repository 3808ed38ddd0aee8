package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;

/**
 * Base of the handlers of the IAP API calls: they hand the answers to the {@link IapApiCallback}s
 * of the system channel.
 */
public abstract class BaseIapApiHandler extends BaseApiHandler {
    private final GalnofenServices galnofenServices;

    public BaseIapApiHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    public IapApiCallback getIapApiCallback() {
        CallbackCenter callbackCenter = galnofenServices.getCallbackCenter();
        return callbackCenter.getCallback(IapApiCallback.class, callbackCenter.getChannelManager().getSystemChannel());
    }
}
