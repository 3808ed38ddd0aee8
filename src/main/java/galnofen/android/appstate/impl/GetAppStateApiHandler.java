/*
 * Handles the "getAppState" API result for one owner, taking the owner from the returned params.
 * If the response carries appState.data, the work is handed over as an AppStateConflict. Otherwise
 * the owner's journal is committed into appstate, the shared cache is cleared and a restore
 * success is reported. Failures become AppStateRestoreExceptions on the same callbacks. Callbacks
 * are resolved over the owner's channel, then the default channel, then the system channel.
 */
package galnofen.android.appstate.impl;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.AppStateConflict;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class GetAppStateApiHandler extends BaseApiHandler implements ApiHandler
{
    private final static Logger log = new Logger( GetAppStateApiHandler.class );
    private CallbackCenter callbackCenter;
    private Handler callbackHandler;
    private AppStateSQLiteOpenHelper openHelper;
    private final Encryptor encryptor;
    private final ApiManager apiManager;
    private ConcurrentHashMap<Key, ValueHolder> cache;

    public GetAppStateApiHandler(CallbackCenter callbackCenter, Handler callbackHandler, AppStateSQLiteOpenHelper openHelper, ApiManager apiManager, ConcurrentHashMap<Key, ValueHolder> cache, Encryptor encryptor) {
        this.callbackCenter = callbackCenter;
        this.callbackHandler = callbackHandler;
        this.openHelper = openHelper;
        this.cache = cache;
        this.apiManager = apiManager;
        this.encryptor = encryptor;
    }

    @Override
    public String getApiMethod()
    {
        return "getAppState";
    }

    @Override
    public void handleResponse( Api api, ApiPayload request )
    {
        final JSONObject appstate = request.getApiParams().getParams();
        if ( appstate != null )
        {
            // org.json optString returns an empty string for a missing "owner", so a response
            // without one is handled under the owner "".
            final String owner = getOwner( appstate.optString( "owner" ) );
            // The database work and the callbacks run on callbackHandler's thread, not on the
            // thread that delivered the response.
            callbackHandler.post( new Runnable() {
                public void run()
                {
                    final JSONObject data = JsonHelper.traverse( appstate, "appState", "data" ).asJSONObject();
                    if ( data != null )
                    {
                        AppStateConflict appStateConflict = new AppStateConflict(appstate, callbackCenter, openHelper, apiManager, cache, encryptor);
                        getCallback( owner ).onAppStateConflict( owner, appStateConflict );
                    }
                    else // no conflict, restore successful
                    {
                        JSONObject jsonObject = openHelper.getJournals(owner);
                        Iterator<String> keys = jsonObject.keys();
                        List<Journal> journals = new ArrayList<Journal>();
                        while( keys.hasNext() )
                        {
                            try {
                                String key = keys.next();
                                // A JSON null becomes a ValueHolder with a null value, which
                                // removeJournalAndApplyAppState treats as a deletion. A key that
                                // fails Key's checks is logged and skipped.
                                journals.add(new Journal( new Key( owner, key),  new ValueHolder( jsonObject.isNull( key ) ? null : jsonObject.optString( key ), encryptor, false ) ));
                            } catch (AppStateException e) {
                                log.d(e);
                            }
                        }

                        openHelper.removeJournalAndApplyAppState(journals);
                        // Clears every cached entry, not only this owner's, so later reads reload
                        // from the updated tables.
                        cache.clear();
                        getCallback( owner ).onAppStateRestore( owner, null );
                    }
                }
            } );
        }
        else
            getCallback().onAppStateRestore( null, new AppStateRestoreException( AppStateException.RESTORE_FAIL ) );
    }

    @Override
    public void handleFailure( Api api, ApiPayload request )
    {
        final JSONObject appstate = request.getApiParams().getParams();
        if ( appstate == null )
        {
            getCallback().onAppStateRestore( null, new AppStateRestoreException( AppStateException.RESTORE_FAIL ) );
            return;
        }
        String owner = getOwner(appstate.optString( "owner" ));
        String type =  request.getApiError().getType();
        String subtype = request.getApiError().getSubtype();

        // Only this exact type/subtype pair is reported as APPSTATE_NOT_FOUND; any other error is
        // reported as RESTORE_FAIL.
        if ( "UNKNOWN_ENTITY".equals( type ) && "UNKNOWN_APPSTATE".equals( subtype ) )
           getCallback( owner ).onAppStateRestore( owner, new AppStateRestoreException( AppStateException.APPSTATE_NOT_FOUND ) );
        else
            getCallback( owner ).onAppStateRestore( owner, new AppStateRestoreException( AppStateException.RESTORE_FAIL ) );
    }

    /**
     * Builds owner channels first and then the default and system channels. With no owner the
     * array has just those two, and with one owner it has three.
     */
    private AppStateCallback getCallback( String... owner )
    {
        Channel[] channels = new Channel[ owner.length + 2 ];
        int i = 0;
        for ( ; i < owner.length; i++ )
            channels[i] = callbackCenter.getChannel( owner[i] );
        channels[i] = callbackCenter.getChannelManager().getDefaultChannel();
        channels[i + 1] = callbackCenter.getChannelManager().getSystemChannel();
        return callbackCenter.getCallback( AppStateCallback.class, channels );
    }

    private String getOwner( String owner )
    {
        return ( owner == null ) ? "" : owner.trim();
    }
}
