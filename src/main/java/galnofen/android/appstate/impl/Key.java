/*
 * Identifies a stored value by owner and name. Both parts are required, trimmed on construction
 * and used together in equals and hashCode, so the type can serve as a HashMap key.
 */
package galnofen.android.appstate.impl;

import galnofen.android.appstate.exception.AppStateException;

public class Key
{
    public String owner;
    public String name;

    public Key( String owner, String name ) throws AppStateException
    {

        if ( owner == null )
        {
            throw new AppStateException(
                AppStateException.MISSING_OWNER );
        }

        if ( name == null )
        {
            throw new AppStateException(
                AppStateException.MISSING_NAME );
        }
        // Trimming makes " a " and "a" the same key, both in maps and in the SQL parameters built
        // from these fields.
        this.owner = owner.trim();
        this.name = name.trim();
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;

        Key key = (Key) o;

        if ( name != null ? !name.equals( key.name ) : key.name != null )
            return false;
        if ( owner != null ? !owner.equals( key.owner ) : key.owner != null )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = owner != null ? owner.hashCode() : 0;
        result = 31 * result + ( name != null ? name.hashCode() : 0 );
        return result;
    }
}
