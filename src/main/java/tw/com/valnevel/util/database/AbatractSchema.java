/*
 * Base table schema that holds the field list and content URI; subclasses supply the table name
 * and create SQL.
 */
package tw.com.valnevel.util.database;

import android.net.Uri;

public abstract class AbatractSchema implements Schema
{
    private Field[] mFields;

    private Uri mContentUri;

    protected void setFields(final Field[] fields)
    {
        this.mFields = fields;
    }

    public Field[] getFields()
    {
        return mFields;
    }

    public abstract String getCreateSql();

    public void setContentString(String tableName, String authority)
    {
        mContentUri = Uri.parse("content://" + authority + "/" + tableName);
    }

    public Uri getContentUri()
    {
        return mContentUri;
    }

    public String[] getFieldNames()
    {
        // Null until a subclass calls setFields.
        if (mFields == null)
        {
            return null;
        }
        else
        {
            String[] ary = new String[mFields.length];
            for (int i = 0; i < mFields.length; i++)
            {
                ary[i] = mFields[i].getName();
            }
            return ary;
        }
    }
}
