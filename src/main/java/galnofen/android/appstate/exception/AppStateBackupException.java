/*
 * Exception for app state backup failures, sitting between AppStateException and the backup
 * conflict subtype; each constructor only forwards the message and cause.
 */
package galnofen.android.appstate.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class AppStateBackupException extends AppStateException
{
    public AppStateBackupException( final String message )
    {
        super( message );
    }

    public AppStateBackupException( final String message, final Throwable ex )
    {
        super( message, ex );
    }

    public AppStateBackupException( final Throwable ex )
    {
        super( ex );
    }
}
