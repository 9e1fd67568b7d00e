/*
 * The same as TableBase, except that onCreate drops the object as a view instead of a table.
 */
package tw.com.valnevel.util.database;

import android.content.ContentProvider;

/**
 * define View (不含Table)
 */
public abstract class ViewBase<C extends ContentProvider, S extends AbatractSchema> extends TableBase<C, S>
{
    public String getDropSql()
    {
        return "drop view if exists " + mSchema.getTableName();
    }
}
