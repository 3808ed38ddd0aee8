package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.handlers.BaseApiHandler;

/**
 * Base of the handlers of the IAP API calls.
 */
public abstract class BaseIapApiHandler extends BaseApiHandler {
    private final GalnofenServices galnofenServices;

    public BaseIapApiHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    public IapApiCallback getIapApiCallback() {
        throw new UnsupportedOperationException("not written yet");
    }
}
