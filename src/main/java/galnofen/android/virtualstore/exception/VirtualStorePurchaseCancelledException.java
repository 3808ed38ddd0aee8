/*
 * Subtype of VirtualStoreException with no extra state; its constructors hand the message and/or
 * cause to the parent unchanged, so this case can be caught on its own.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStorePurchaseCancelledException extends
        VirtualStoreException {

    public VirtualStorePurchaseCancelledException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStorePurchaseCancelledException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStorePurchaseCancelledException(Throwable throwable) {
        super(throwable);
    }
}
