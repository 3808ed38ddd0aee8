/*
 * Exception for app state timeouts, a direct AppStateException subtype whose three constructors
 * only forward the message and cause to the base class.
 */
package galnofen.android.appstate.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class AppStateTimeoutException extends AppStateException
{
    public AppStateTimeoutException( final String message )
    {
        super( message );
    }

    public AppStateTimeoutException( final String message, final Throwable ex )
    {
        super( message, ex );
    }

    public AppStateTimeoutException( final Throwable ex )
    {
        super( ex );
    }
}
