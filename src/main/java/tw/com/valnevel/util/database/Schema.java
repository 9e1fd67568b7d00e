package tw.com.valnevel.util.database;

/**
 * define Table (不含View)
 */
public interface Schema
{
    /**
     * Used in the drop SQL of TableBase and ViewBase; for a view this is the view name.
     */
    String getTableName();

    String[] getFieldNames();
}
