/*
 * Exception for a conflict during app state backup, a narrower kind of AppStateBackupException;
 * each of its three constructors only passes the message and cause upward.
 */
package galnofen.android.appstate.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class AppStateBackupConflictException extends AppStateBackupException
{
    public AppStateBackupConflictException( final String message )
    {
        super( message );
    }

    public AppStateBackupConflictException( final String message, final Throwable ex )
    {
        super( message, ex );
    }

    public AppStateBackupConflictException( final Throwable ex )
    {
        super( ex );
    }
}
