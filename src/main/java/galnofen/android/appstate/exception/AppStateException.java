/*
 * Base exception of the app state package, extending GalnofenException, with shared message texts
 * that code such as Key and the get-app-state handler passes to it or to its subtypes.
 */
package galnofen.android.appstate.exception;

import galnofen.android.GalnofenException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class AppStateException extends GalnofenException
{
    /**
     * Format template that takes a name and a numeric limit: String.format(SIZE_LIMIT_EXCEED,
     * "value", 1024) yields "Size of value cannot be longer than 1024".
     */
    public static final String SIZE_LIMIT_EXCEED = "Size of %s cannot be longer than %d";
    public static final String MISSING_NAME = "Missing name";
    public static final String MISSING_OWNER = "Missing owner";
    public static final String LOCK_FAIL = "Unable to lock for reading / writing";
    public static final String SAVE_FAIL = "Save fail";
    public static final String RESTORE_FAIL = "Restore fail";
    public static final String APPSTATE_NOT_FOUND = "AppState not found";
    public static final String BACKUP_FAIL = "Backup fail";
    public static final String RESTORE_IN_PROGRESS = "AppState restore in progress";

    public AppStateException( final String message )
    {
        super( message );
    }

    public AppStateException( final String message, final Throwable ex )
    {
        super( message, ex );
    }

    public AppStateException( final Throwable ex )
    {
        super( ex );
    }
}
