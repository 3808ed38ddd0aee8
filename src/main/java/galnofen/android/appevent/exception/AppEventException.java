/*
 * Exception for app event errors that passes a message, a cause or both to the parent exception's
 * constructors.
 */
package galnofen.android.appevent.exception;

import galnofen.android.GalnofenException;

public class AppEventException extends GalnofenException {
    /**
     * Template with two %s slots meant for String.format.
     */
    public static final String CIRCULAR_REFERENCE = "Circular reference detected: %s <-> %s";

    public AppEventException(String detailMessage) {
        super(detailMessage);
    }

    public AppEventException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AppEventException(Throwable throwable) {
        super(throwable);
    }
}
