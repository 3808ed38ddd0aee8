/*
 * Pairs a Key with a ValueHolder so that table rows can be turned into JSON for the API. A cursor
 * with columns name, value and owner becomes a list of Journal objects, and then one JSON object
 * mapping each name to its value or JSONObject.NULL.
 */
package galnofen.android.appstate.impl;

import android.database.Cursor;

import java.util.LinkedList;

import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class Journal
{
    private final static Logger log = new Logger( Journal.class );
    public final Key key;
    public final ValueHolder vh;

    public Journal( Key key, ValueHolder vh )
    {
        this.key = key;
        this.vh = vh;
    }

    public Journal( Cursor c, Encryptor encryptor ) throws AppStateException
    {
        // Expects the column order of "select name, value, owner": the owner is column 2 and the
        // name is column 0.
        key = new Key( c.getString( 2 ), c.getString( 0 ) );
        vh = new ValueHolder( c.getString( 1 ), encryptor, true );
    }

    public JSONObject toJson()
    {
        JSONObject j = null;
        try
        {
            j = new JSONObject();
            if ( key != null )
                j.put( key.name, this.vh.value );
            else
                throw new AppStateException( String.format( "Invalid argument %s", "key" ) );
        }
        catch ( Exception e )
        {
            log.d( e );
            j = null;
        }
        return j;
    }

    /**
     * A row whose Journal cannot be built is printed and skipped. The finally block still advances
     * the cursor, so the loop cannot stall.
     */
    static LinkedList<Journal> getJournals( Cursor c, Encryptor encryptor )
    {
        LinkedList<Journal> list = new LinkedList<Journal>();
        c.moveToFirst();
        while ( !c.isAfterLast() )
        {
            try
            {
                list.add( new Journal( c, encryptor ) );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
            finally
            {
                c.moveToNext();
            }
        }
        return list;
    }

    static JSONObject getApiParams( LinkedList<Journal> journals )
    {
        JSONObject apiParams = new JSONObject();
        for ( Journal j : journals )
        {
            try
            {
                // A null value is stored as JSONObject.NULL so the name stays present. If two
                // journals share a name, the later put overwrites the earlier one.
                apiParams.put( j.key.name, j.vh.value == null ? JSONObject.NULL : j.vh.getValue() );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }
        return apiParams;
    }

    static JSONObject getApiParams( Cursor c, Encryptor encryptor )
    {
        LinkedList<Journal> journals = getJournals( c, encryptor );
        return getApiParams( journals );
    }
}
