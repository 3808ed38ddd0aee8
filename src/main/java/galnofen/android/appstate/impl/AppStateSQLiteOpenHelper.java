/*
 * Keeps per-owner name/value app state in a SQLite file with two tables of the same shape. The
 * appstate table holds committed values, and the journal table holds pending changes, where a NULL
 * value marks a deletion. Reads prefer a journal row over an appstate row. save writes dirty
 * values to the journal, and removeJournalAndApplyAppState moves journal rows into appstate.
 * replaceAppState swaps one owner's data wholesale. Every write goes through transaction(), which
 * commits only when its Callable returns true. The checksum methods hash the decrypted values in
 * name order, so committed and pending states can be compared.
 */
package galnofen.android.appstate.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import galnofen.android.core.services.Encryptor;
import galnofen.android.util.Conversion;

import org.json.JSONObject;

public class AppStateSQLiteOpenHelper extends SQLiteOpenHelper
{
    /**
     * Shared handle that every query reaches through getDb(); it is set in onCreate or opened
     * lazily on first use.
     */
    private SQLiteDatabase sqlite = null;
    private Encryptor encryptor;
    private static final String DEFAULT_DB_NAME = "GalnofenAppState-%s.db";

    private static final String SQL_CREATE_APPSTATE = "create table if not exists appstate ( " + "name text not null, " + "value blob, " + "owner text not null, " + "PRIMARY KEY ( name, owner)" + "); create index if not exists 'appstateNames' on 'appstate' ('name');";
    private static final String SQL_CREATE_JOURNAL = "create table if not exists journal ( " + "name text not null, " + "value blob , " + "owner text not null, " + "PRIMARY KEY ( name, owner)" + "); create index if not exists 'journalNames' on 'journal' ('name');";

    public AppStateSQLiteOpenHelper( Context context, Encryptor encryptor )
    {
        // One database file per app, for example "GalnofenAppState-com.example.app.db", at schema
        // version 1.
        super( context, String.format( DEFAULT_DB_NAME, context.getPackageName() ), null, 1 );
        this.encryptor = encryptor;
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        // The field must be set before the transaction runs. Otherwise getDb() inside the Callable
        // would call getWritableDatabase() while the helper is still opening this same database.
        sqlite = db;
        transaction( sqlPrepareTables(), sqlite );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
    }

    public SQLiteDatabase getDb()
    {
        if ( sqlite == null )
        {
            sqlite = this.getWritableDatabase();
        }
        return sqlite;
    }

    private Callable<Boolean> sqlPrepareTables()
    {
        return new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception
            {
                // execSQL runs the first statement only
                for ( String sql : ( SQL_CREATE_APPSTATE + SQL_CREATE_JOURNAL ).split( ";" ) )
                {
                    getDb().execSQL( sql );
                }
                return true;
            }
        };
    }

    private static final String SQL_INSERT_JOURNAL = "insert or replace into journal ( name, value, owner) VALUES ( ? , ? , ? );";

    /**
     * Writes only entries flagged dirty, and always under the owner argument rather than each
     * Key's own owner. A null value is bound as SQL NULL, which stores a deletion marker in the
     * journal.
     */
    private Callable<Boolean> sqlInsertJournal( final String owner, final HashMap<Key, ValueHolder> changes )
    {
        return new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception
            {
                Set<Entry<Key, ValueHolder>> entries = changes.entrySet();
                for ( Entry<Key, ValueHolder> entry : entries )
                {
                    if ( entry.getValue().dirty )
                    {
                        String name = entry.getKey().name;
                        String value = entry.getValue().value;

                        // "insert or replace" on the (name, owner) primary key keeps one journal
                        // row per name, so the latest save of a name wins.
                        getDb().execSQL( SQL_INSERT_JOURNAL, new String[] { name, value, owner } );
                    }
                }
                return true;
            }
        };
    }

    private static final String SQL_INSERT_APPSTATE = "insert or replace into appstate (name, value, owner) VALUES (  ? , ? , ? );";
    private static final String SQL_DELETE_JOURNAL_BY_OWNER = "delete from journal where owner = ?;";
    private static final String SQL_DELETE_APPSTATE_BY_OWNER = "delete from appstate where owner = ?;";
    private static final String SQL_DELETE_JOURNAL_BY_OWNER_NAME_NULLVALUE = "delete from journal where name = ? and value is NULL and owner = ? ;";
    private static final String SQL_DELETE_APPSTATE_BY_OWNER_AND_KEY = "delete from appstate where name = ? and owner = ?;";
    private static final String SQL_DELETE_JOURNAL_BY_OWNER_NAME_VALUE = "delete from journal where name = ? and value = ? and owner = ? ;";

    /**
     * Discards the owner's pending journal and committed state, then writes every entry of
     * newState into appstate whether dirty or not. A null value becomes an appstate row with a
     * NULL value.
     */
    private Callable<Boolean> sqlReplaceAppState( final String owner, final HashMap<Key, ValueHolder> newState )
    {
        return new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception
            {
                getDb().execSQL( SQL_DELETE_JOURNAL_BY_OWNER, new String[] { owner } );
                getDb().execSQL( SQL_DELETE_APPSTATE_BY_OWNER, new String[] { owner } );

                Set<Entry<Key, ValueHolder>> entries = newState.entrySet();
                for ( Entry<Key, ValueHolder> entry : entries )
                {
                    String name = entry.getKey().name;
                    String value = entry.getValue().value;

                    getDb().execSQL( SQL_INSERT_APPSTATE, new String[] { name, value, owner } );
                }

                return true;
            }
        };
    }

    /**
     * Commits journal entries into appstate. A NULL value deletes both the journal marker and the
     * appstate row. Otherwise the value is written to appstate, and the journal row is removed
     * only if it still holds that same value.
     */
    private Callable<Boolean> sqlRemoveJournalAndApplyAppState( final List<Journal> journals )
    {
        return new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception
            {
                for ( Journal journal : journals )
                {
                    String name = journal.key.name;
                    String value = journal.vh.value;
                    String owner = journal.key.owner;
                    if ( value == null )
                    {
                        getDb().execSQL( SQL_DELETE_JOURNAL_BY_OWNER_NAME_NULLVALUE, new String[] { name, owner } );
                        getDb().execSQL( SQL_DELETE_APPSTATE_BY_OWNER_AND_KEY, new String[] { name, owner } );
                    }
                    else
                    {
                        // Matching on the value means that a journal row saved with a different
                        // value since the list was built is not removed and stays pending.
                        getDb().execSQL( SQL_DELETE_JOURNAL_BY_OWNER_NAME_VALUE, new String[] { name, value, owner } );
                        getDb().execSQL( SQL_INSERT_APPSTATE, new String[] { name, value, owner } );
                    }
                }
                return true;
            }
        };
    }

    private Callable<Boolean> sqlClearJournal( final String owner )
    {
        return new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception
            {
                getDb().execSQL( SQL_DELETE_JOURNAL_BY_OWNER, new String[] { owner } );
                return true;
            }
        };
    }

    /**
     * Drops every pending change for the owner and leaves committed appstate rows as they are.
     */
    public boolean clearJournal( String owner )
    {
        return transaction( sqlClearJournal( owner ), getDb() );
    }

    /*
     * Insert or replace dirty values into the journal table
     */
    public boolean save( String owner, HashMap<Key, ValueHolder> changes )
    {
        return transaction( sqlInsertJournal( owner, changes ), getDb() );
    }

    /*
     * Clear data for certain owner and replace with new state
     * also remove all related journals
     */
    public boolean replaceAppState( String owner, HashMap<Key, ValueHolder> newState )
    {
        return transaction( sqlReplaceAppState( owner, newState ), getDb() );
    }

    public String getAppStateByKey( Key key )
    {
        return getAppStateByKey( key.owner, key.name );
    }

    /**
     * Returns the pending value if a journal row exists, or else the committed value, or else null
     * when neither table has the name.
     */
    public String getAppStateByKey( String owner, String name )
    {
        Cursor c = null;
        try
        {
            String result = null;
            c = getDb().rawQuery( "select value from journal where owner = ? and name = ?", new String[] { owner, name } );
            // A journal row wins even when its value is NULL, so a pending deletion returns null
            // without looking at appstate.
            if ( c.getCount() > 0 )
            {
                c.moveToFirst();
                result = c.getString( 0 );
            }
            else
            {
                // The first cursor is closed before it is replaced; the finally block closes only
                // the second one.
                if ( c != null )
                    c.close();

                c = getDb().rawQuery( "select value from appstate where owner = ? and name = ?", new String[] { owner, name } );
                if ( c.getCount() > 0 )
                {
                    c.moveToFirst();
                    result = c.getString( 0 );
                }
            }
            return result;
        }
        finally
        {
            if ( c != null )
                c.close();
        }
    }

    /**
     * Names come from either table, minus those with a NULL journal marker. For example, appstate
     * {a, b} with journal {b: NULL, c: "x"} yields {a, c}.
     */
    public HashSet<String> getAppStateNames( String owner )
    {
        final String SQL_GET_APPSTATE_NAMES =
            "select a.name as name "
                + "from (select name from appstate where owner = ? union select name from journal where owner = ?) a "
                + "where not exists (select name from journal j where j.value is null and owner = ? and j.name = a.name)";
        Cursor c = null;
        HashSet<String> names = new HashSet<String>();
        try
        {

            c = getDb().rawQuery( SQL_GET_APPSTATE_NAMES, new String[] { owner, owner, owner } );
            if ( c.getCount() > 0 )
            {
                c.moveToFirst();
                while ( !c.isAfterLast() )
                {
                    names.add( c.getString( 0 ) );
                    c.moveToNext();
                }
            }
            return names;
        }
        finally
        {
            if ( c != null )
                c.close();
        }
    }

    public boolean removeJournalAndApplyAppState( List<Journal> journals )
    {
        return transaction( sqlRemoveJournalAndApplyAppState( journals ), getDb() );
    }

    private static final String SQL_ALL_OWNER = "select distinct owner from appstate union select distinct owner from journal;";

    /**
     * Committed rows go through Journal.getApiParams as stored; no decryption happens here. A NULL
     * value appears as JSONObject.NULL, and no rows give an empty object.
     */
    public JSONObject getAppState( String owner )
    {
        JSONObject apiParams;
        Cursor c = null;
        try
        {
            c = getDb().rawQuery( "select name, value, owner from appstate where owner = ?;", new String[] { owner } );
            apiParams = Journal.getApiParams( c, encryptor );
        }
        finally
        {
            if ( c != null )
                c.close();
        }
        return apiParams == null ? new JSONObject() : apiParams;
    }

    public JSONObject getJournals( String owner )
    {
        JSONObject apiParams;
        Cursor c = null;
        try
        {
            c = getDb().rawQuery( "select name, value, owner from journal where owner = ?;", new String[] { owner } );
            apiParams = Journal.getApiParams( c, encryptor );
        }
        finally
        {
            if ( c != null )
                c.close();
        }
        return apiParams == null ? new JSONObject() : apiParams;
    }

    public List<String> getOwners()
    {
        ArrayList<String> owners = new ArrayList<String>();
        Cursor c = null;
        try
        {
            // UNION removes duplicates, so an owner present in both tables is listed once.
            c = getDb().rawQuery( SQL_ALL_OWNER, null );
            if ( c.getCount() > 0 )
            {
                c.moveToFirst();
                while ( !c.isAfterLast() )
                {
                    owners.add( c.getString( 0 ) );
                    c.moveToNext();
                }
            }
            return owners;
        }
        finally
        {
            if ( c != null )
                c.close();
        }
    }

    /**
     * Hashes only the committed appstate rows, skipping NULL values. The TreeMap sorts by name, so
     * row order does not change the result.
     */
    public String getLastBackupChecksum( String owner )
    {
        String checksum;
        Cursor c = null;
        TreeMap<String, String> appStateValues = new TreeMap<String, String>();
        try
        {
            c = getDb().rawQuery( "select name, value from appstate where owner = ?", new String[] { owner } );
            c.moveToFirst();
            while ( !c.isAfterLast() )
            {
                if ( !c.isNull( 1 ) )
                {
                    appStateValues.put( c.getString( 0 ), encryptor.decrypt( c.getString( 1 ) ) );
                }
                c.moveToNext();
            }
            checksum = getChecksum( appStateValues );
        }
        finally
        {
            if ( c != null )
                c.close();
        }

        return checksum;
    }

    /**
     * Overlays the journal on the committed rows before hashing. For appstate {a:1, b:2} and
     * journal {b:NULL, c:3}, the map becomes {a:1, c:3} and the text "a1c3" is hashed. Values are
     * compared after decryption.
     */
    public String getCurrentAppstateChecksum( String owner )
    {
        String checksum;
        Cursor c = null;
        TreeMap<String, String> appStateValues = new TreeMap<String, String>();
        try
        {
            c = getDb().rawQuery( "select name, value from appstate where owner = ?", new String[] { owner } );
            c.moveToFirst();
            while ( !c.isAfterLast() )
            {
                if ( !c.isNull( 1 ) )
                {
                    appStateValues.put( c.getString( 0 ), encryptor.decrypt( c.getString( 1 ) ) );
                }
                c.moveToNext();
            }

            if ( c != null )
                c.close();

            c = getDb().rawQuery( "select name, value from journal where owner = ?", new String[] { owner } );
            c.moveToFirst();
            while ( !c.isAfterLast() )
            {
                if ( !c.isNull( 1 ) )
                {
                    appStateValues.put( c.getString( 0 ), encryptor.decrypt( c.getString( 1 ) ) );
                }
                else
                {
                    appStateValues.remove( c.getString( 0 ) );
                }
                c.moveToNext();
            }
            checksum = getChecksum( appStateValues );
        }
        finally
        {
            if ( c != null )
                c.close();
        }
        return checksum;
    }

    /**
     * Rolls back unless the Callable returns true without throwing. Any exception is printed and
     * swallowed, so callers only see false.
     */
    private boolean transaction( Callable<Boolean> sql, SQLiteDatabase db )
    {
        boolean result = false;
        db.beginTransaction();

        try
        {
            result = sql.call();
            if ( result )
                db.setTransactionSuccessful();
        }
        catch ( SQLException e )
        {
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Joins each name and value in the map's iteration order, which is sorted for the TreeMaps
     * passed here. It then passes the text to Conversion.hash with "SHA-1"; an empty map hashes an
     * empty buffer.
     */
    private String getChecksum( Map<String, String> map )
    {
        StringBuffer buf = new StringBuffer();
        Set<Entry<String, String>> entries = map.entrySet();
        for ( Entry<String, String> entry : entries )
        {
            String key = entry.getKey();
            String value = entry.getValue();
            buf.append( key + value );
        }
        return Conversion.hash( buf.toString(), "SHA-1" );
    }
}
