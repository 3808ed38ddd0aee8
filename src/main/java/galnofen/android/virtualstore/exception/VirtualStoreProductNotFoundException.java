/*
 * Subtype of VirtualStoreException that adds nothing beyond its type; its constructors pass a
 * message and/or a cause directly to the parent.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreProductNotFoundException extends
        VirtualStoreException {

    public VirtualStoreProductNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStoreProductNotFoundException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStoreProductNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
