/*
 * Binds one table's schema, database and content provider. A subclass must call setSchema before
 * setContentString, getByIdUri or getDropSql can work, and it builds its create statements in
 * getCreateSql.
 */
package tw.com.valnevel.util.database;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public abstract class TableBase<C extends ContentProvider, S extends AbatractSchema>
{
    protected S mSchema;

    protected SQLiteDatabase mSQLiteDatabase;

    protected C mContentProvider;

    public void setContentString(String tableName, String authority)
    {
        if (mSchema == null)
        {
            // Fails early with a clear message instead of a bare null dereference inside the
            // schema call.
            throw new NullPointerException("mSchema == null, must setSchema()");
        }
        mSchema.setContentString(tableName, authority);
    }

    public void setSQLiteDatabase(SQLiteDatabase sqlite)
    {
        mSQLiteDatabase = sqlite;
    }

    public void setContentProvider(C provider)
    {
        mContentProvider = provider;
    }

    protected void setSchema(S schema)
    {
        this.mSchema = schema;
    }

    public S getSchema()
    {
        return mSchema;
    }

    public Uri getByIdUri(long id)
    {
        if (mSchema == null || mSchema.getContentUri() == null)
        {
            return null;
        }
        else
        {
            return Uri.parse(mSchema.getContentUri() + "/" + id);
        }
    }

    public String getDropSql()
    {
        // Requires mSchema to be set, or this throws a NullPointerException.
        return "drop table if exists " + mSchema.getTableName();
    }

    public abstract ArrayList<String> getCreateSql();
}
