/*
 * Exception for a failed app state restore; the get-app-state handler hands it to the restore
 * callback with RESTORE_FAIL or APPSTATE_NOT_FOUND, and its constructors only forward to
 * AppStateException.
 */
package galnofen.android.appstate.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class AppStateRestoreException extends AppStateException
{
    public AppStateRestoreException( final String message )
    {
        super( message );
    }

    public AppStateRestoreException( final String message, final Throwable ex )
    {
        super( message, ex );
    }

    public AppStateRestoreException( final Throwable ex )
    {
        super( ex );
    }
}
