/*
 * Subtype of VirtualStoreException that adds no state; its three constructors pass a message, a
 * cause or both straight to the parent, so callers can catch this case alone.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreAppStoreSkuNotAvailableException extends VirtualStoreException {

    public VirtualStoreAppStoreSkuNotAvailableException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStoreAppStoreSkuNotAvailableException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStoreAppStoreSkuNotAvailableException(Throwable throwable) {
        super(throwable);
    }
}
