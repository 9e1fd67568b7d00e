/*
 * Wraps a Cursor with readers that test for SQL NULL before reading. The get readers return the
 * boxed value, or JSONObject.NULL for NULL, so results can go straight into a JSONObject. The opt
 * readers return a caller-given fallback instead. The string and boolean readers also treat the
 * text "null" as missing. Booleans are read as text and parsed with Boolean.parseBoolean, so
 * "TRUE" gives true but "1" gives false.
 */
package tw.com.valnevel.util.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import org.json.JSONObject;

/**
 * 解決 Cursor.getLong ~~ , return 0 bug
 */
public class ELCursorWrapper extends CursorWrapper
{
    /**
     * Every reader goes through this reference to the wrapped cursor, not through the wrapper's
     * own getters.
     */
    Cursor mCursor;

    public ELCursorWrapper(Cursor cursor)
    {
        super(cursor);
        mCursor = cursor;
    }

    /**
     * Without the isNull check, getLong would give 0 for NULL, which cannot be told apart from a
     * stored 0.
     */
    public Object getLongCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            // Autoboxed to Long; callers must cast the Object result.
            return mCursor.getLong(columnIndex);
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    public Object getIntCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getInt(columnIndex);
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    public Object getShortCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getShort(columnIndex);
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    public Object getFloatCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getFloat(columnIndex);
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    public Object getDoubleCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getDouble(columnIndex);
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    public Object getStringCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            String ret = mCursor.getString(columnIndex);
            // The text "null" counts as missing, the same as SQL NULL.
            if (ret == null || ret.equals("null"))
            {
                return JSONObject.NULL;
            }
            else
            {
                return ret;
            }
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    public Object getBooleanCheckNull(int columnIndex)
    {
        if (!mCursor.isNull(columnIndex))
        {
            String ret = mCursor.getString(columnIndex);
            if (ret == null || ret.equals("null"))
            {
                return JSONObject.NULL;
            }
            else
            {
                // Any text other than "true" in any case gives false, for example "yes" or "1".
                return Boolean.parseBoolean(ret);
            }
        }
        else
        {
            return JSONObject.NULL;
        }
    }

    /**
     * The fallback is returned unchanged for NULL and may itself be null.
     */
    public Long optLongCheckNull(int columnIndex, final Long fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            // The primitive long is autoboxed to Long.
            return mCursor.getLong(columnIndex);
        }
        else
        {
            return fallback;
        }
    }

    public Integer optIntCheckNull(int columnIndex, final Integer fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getInt(columnIndex);
        }
        else
        {
            return fallback;
        }
    }

    public Short optShortCheckNull(int columnIndex, final Short fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getShort(columnIndex);
        }
        else
        {
            return fallback;
        }
    }

    public Float optFloatCheckNull(int columnIndex, final Float fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getFloat(columnIndex);
        }
        else
        {
            return fallback;
        }
    }

    public Double optDoubleCheckNull(int columnIndex, final Double fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            return mCursor.getDouble(columnIndex);
        }
        else
        {
            return fallback;
        }
    }

    public String optStringCheckNull(int columnIndex, final String fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            // An empty string is returned as is; only NULL and the text "null" fall back.
            String ret = mCursor.getString(columnIndex);
            if (ret == null || ret.equals("null"))
            {
                return fallback;
            }
            else
            {
                return ret;
            }
        }
        else
        {
            return fallback;
        }
    }

    public Boolean optBooleanCheckNull(int columnIndex, final Boolean fallback)
    {
        if (!mCursor.isNull(columnIndex))
        {
            // Read as text, so a numeric column holding 1 gives false.
            String ret = mCursor.getString(columnIndex);
            if (ret == null || ret.equals("null"))
            {
                return fallback;
            }
            else
            {
                return Boolean.parseBoolean(ret);
            }
        }
        else
        {
            return fallback;
        }
    }
}
