/*
 * Subtype of VirtualStoreException with no extra fields, so handlers can single out this failure
 * by type; its constructors forward the message and cause unchanged.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreBadReceiptException extends VirtualStoreException {

    public VirtualStoreBadReceiptException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStoreBadReceiptException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStoreBadReceiptException(Throwable throwable) {
        super(throwable);
    }
}
