/*
 * VirtualStoreException subtype that adds no state; each constructor passes its message, cause or
 * both straight to the parent.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreRestoreException extends
        VirtualStoreException {

    public VirtualStoreRestoreException(String detailMessage) {
        super(detailMessage);
    }

    public VirtualStoreRestoreException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VirtualStoreRestoreException(Throwable throwable) {
        super(throwable);
    }
}
