/*
 * Turns the server's answer to setAppState into local app-state changes and callbacks. The request
 * params hold the owner, the appState data and a replace flag. With replace, the data rebuilds the
 * owner's stored state and ends a restore; without it, the sent journal entries are removed and
 * applied. Results go to the owner's AppStateCallbacks, and both the answer and the failure path
 * end by asking the system channel's AppStateStatusCallback to run the next queued backup.
 */
package galnofen.android.appstate.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.exception.AppStateBackupConflictException;
import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Handles the answers to <code>setAppState</code>: a backup of the journal, or the replacement of
 * the server's copy by the local data after a conflict.
 */
public class SetAppStateApiHandler extends BaseApiHandler implements ApiHandler
{
    private final static Logger log = new Logger( SetAppStateApiHandler.class );
    /**
     * Error type for a backup the server refused over a conflicting copy; only non-replace
     * failures check for it.
     */
    static final String CONFLICT = "CONFLICT";
    private final CallbackCenter callbackCenter;
    private final AppStateSQLiteOpenHelper openHelper;
    private final Encryptor encryptor;

    public SetAppStateApiHandler( CallbackCenter callbackCenter, AppStateSQLiteOpenHelper openHelper, Encryptor encryptor )
    {
        this.callbackCenter = callbackCenter;
        this.openHelper = openHelper;
        this.encryptor = encryptor;
    }

    @Override
    public String getApiMethod()
    {
        return "setAppState";
    }

    @Override
    public void handleResponse( Api api, ApiPayload request )
    {
        JSONObject params = request.getApiParams().getParams();
        // A missing owner becomes the empty string, and the empty string is also the channel name
        // getCallback looks up.
        String owner = params.optString( "owner", "" ).trim();
        JSONObject data = JsonHelper.traverse( params, "appState", "data" ).asJSONObject();
        // Missing appState.data is treated as an empty object, so the helper calls below get an
        // empty map or list instead of null.
        if ( data == null )
        {
            data = new JSONObject();
        }
        try
        {
            if ( params.optBoolean( "replace", false ) )
            {
                HashMap<Key, ValueHolder> state = new HashMap<Key, ValueHolder>();
                for ( Journal journal : toJournals( owner, data ) )
                {
                    // Names whose journal value is null are left out of the replacement state,
                    // while a backup keeps them as journals.
                    if ( journal.vh.value != null )
                    {
                        state.put( journal.key, journal.vh );
                    }
                }
                // replaceAppState signals failure by returning false, which is reported as
                // RESTORE_FAIL rather than thrown.
                if ( openHelper.replaceAppState( owner, state ) )
                {
                    getCallback( owner ).onAppStateRestore( owner, null );
                }
                else
                {
                    getCallback( owner ).onAppStateRestore( owner, new AppStateRestoreException( AppStateException.RESTORE_FAIL ) );
                }
                // The restore ends here whether it succeeded or not; the catch below ends it too
                // when toJournals or the helper throws.
                getStatusCallback().onRestoreFinish();
            }
            else if ( openHelper.removeJournalAndApplyAppState( toJournals( owner, data ) ) )
            {
                getCallback( owner ).onAppStateBackup( owner, null );
            }
            else
            {
                getCallback( owner ).onAppStateBackup( owner, new AppStateBackupException( AppStateException.BACKUP_FAIL ) );
            }
        }
        catch ( AppStateException e )
        {
            log.d( e );
            // The replace flag is read again so the exception reaches the same callback the try
            // would have used.
            if ( params.optBoolean( "replace", false ) )
            {
                getCallback( owner ).onAppStateRestore( owner, new AppStateRestoreException( e ) );
                getStatusCallback().onRestoreFinish();
            }
            else
            {
                getCallback( owner ).onAppStateBackup( owner, new AppStateBackupException( e ) );
            }
        }
        // Both the answer path and the AppStateException path reach this line, so the backup queue
        // moves on either way.
        getStatusCallback().handleNextBackup();
    }

    @Override
    public void handleFailure( Api api, ApiPayload request )
    {
        JSONObject params = request.getApiParams().getParams();
        String owner = params.optString( "owner", "" ).trim();
        String type = request.getApiError().getType();
        // A failed replace is always reported as a restore failure, whatever the error type; only
        // backups tell CONFLICT apart.
        if ( params.optBoolean( "replace", false ) )
        {
            getCallback( owner ).onAppStateRestore( owner, new AppStateRestoreException( AppStateException.RESTORE_FAIL ) );
            getStatusCallback().onRestoreFinish();
        }
        else if ( CONFLICT.equals( type ) )
        {
            // The message is the error's type/subtype text, for example CONFLICT/ followed by the
            // server's subtype.
            getCallback( owner ).onAppStateBackup( owner, new AppStateBackupConflictException( request.getApiError().toString() ) );
        }
        else
        {
            getCallback( owner ).onAppStateBackup( owner, new AppStateBackupException( AppStateException.BACKUP_FAIL ) );
        }
        getStatusCallback().handleNextBackup();
    }

    /**
     * Builds one journal per top-level name of data, keyed by (owner, name). For example,
     * {"level":"3","gone":null} gives keys (owner,"level") and (owner,"gone"). A JSON null yields
     * a null value, and any other value is read in string form. Values are passed as plain text
     * (encrypted=false), so ValueHolder stores them encrypted.
     */
    private List<Journal> toJournals( String owner, JSONObject data ) throws AppStateException
    {
        List<Journal> journals = new ArrayList<Journal>();
        Iterator<String> names = data.keys();
        while ( names.hasNext() )
        {
            String name = names.next();
            String value = data.isNull( name ) ? null : data.optString( name );
            journals.add( new Journal( new Key( owner, name ), new ValueHolder( value, encryptor, false ) ) );
        }
        return journals;
    }

    private AppStateStatusCallback getStatusCallback()
    {
        // Status callbacks are looked up on the system channel only.
        return callbackCenter.getCallback( AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel() );
    }

    private AppStateCallback getCallback( String owner )
    {
        // The owner's channel comes first, then default, then system. getCallbacks drops repeats
        // by identity, so a callback registered in several of these channels is called once.
        Channel[] channels = new Channel[] { callbackCenter.getChannel( owner ), callbackCenter.getChannelManager().getDefaultChannel(),
            callbackCenter.getChannelManager().getSystemChannel() };
        return callbackCenter.getCallback( AppStateCallback.class, channels );
    }
}
