/*
 * VirtualStoreException subtype with no fields of its own; its three constructors forward a
 * message, a cause or both, so handlers can tell this case apart by type.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreProductPackageNotFoundException extends
        VirtualStoreException {

    public VirtualStoreProductPackageNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStoreProductPackageNotFoundException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStoreProductPackageNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
