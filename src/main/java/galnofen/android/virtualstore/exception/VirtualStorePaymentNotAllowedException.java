/*
 * VirtualStoreException subtype with no added state; its three constructors forward a message, a
 * cause or both, so a caller can catch this case by type.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStorePaymentNotAllowedException extends VirtualStoreException {

    public VirtualStorePaymentNotAllowedException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStorePaymentNotAllowedException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStorePaymentNotAllowedException(Throwable throwable) {
        super(throwable);
    }
}
