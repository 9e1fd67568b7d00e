/*
 * Builds the database from the table list that the subclass supplies. For each table it runs the
 * drop statement and then every create statement. An upgrade reruns the same steps, which drops
 * and recreates every listed table and discards the rows in them.
 */
package tw.com.valnevel.util.database;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

import tw.com.valnevel.util.EZLog;

public abstract class SQLiteOpenHelperDefault extends SQLiteOpenHelper
{
    /**
     * Shared logger used to print each create statement before it runs.
     */
    private static EZLog Log = EZLog.newInstance(true);

    public SQLiteOpenHelperDefault(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        ArrayList<TableBase<? extends ContentProvider, ? extends Schema>> tableList = getTableList();

        for (TableBase<? extends ContentProvider, ? extends Schema> contentProviderBase : tableList)
        {
            String dropSql = contentProviderBase.getDropSql();
            ArrayList<String> createSql = contentProviderBase.getCreateSql();

            // An empty or null drop statement is skipped.
            if (TextUtils.isEmpty(dropSql) == false)
            {
                db.execSQL(dropSql);
            }

            // A null create list is skipped.
            if (createSql != null)
            {
                for (String sql : createSql)
                {
                    Log.v("SQLiteOpenHelperDefault =>"+sql);
                    db.execSQL(sql);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // No migration: any version change rebuilds the tables through onCreate.
        if (oldVersion != newVersion)
        {
            onCreate(db);
        }
    }

    public abstract ArrayList<TableBase<? extends ContentProvider, ? extends Schema>> getTableList();
}
