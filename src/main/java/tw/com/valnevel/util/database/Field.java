/*
 * Holds one immutable column name, which is set once in the constructor.
 */
package tw.com.valnevel.util.database;

public class Field
{
    private final String mName;

    public Field(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }
}
