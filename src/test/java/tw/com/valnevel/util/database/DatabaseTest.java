/*
 * Tests the database helpers with a small item table and a view over it. SQLiteOpenHelperDefault
 * creates whatever getTableList returns, and schemas give field names, content URIs and drop SQL.
 * ELCursorWrapper's CheckNull getters turn SQL nulls and the text "null" into JSONObject.NULL or
 * the caller's default.
 */
package tw.com.valnevel.util.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	static class NamedSchema extends AbatractSchema {
		private final String mName;
		private final String mCreate;

		NamedSchema(String name, String create, Field... fields) {
			mName = name;
			mCreate = create;
			// Fields are set only when given, so a view's schema keeps null field names.
			if (fields.length > 0) {
				setFields(fields);
			}
		}

		public String getTableName() {
			return mName;
		}

		public String getCreateSql() {
			return mCreate;
		}
	}

	static class ItemTable extends TableBase<ContentProvider, NamedSchema> {
		ItemTable() {
			setSchema(new NamedSchema("item", "create table item (_id integer primary key, name text)",
					new Field("_id"), new Field("name")));
		}

		/**
		 * A one-statement list built from the schema's create SQL.
		 */
		public ArrayList<String> getCreateSql() {
			return new ArrayList<String>(Arrays.asList(mSchema.getCreateSql()));
		}
	}

	static class ItemNames extends ViewBase<ContentProvider, NamedSchema> {
		ItemNames() {
			setSchema(new NamedSchema("item_names", "create view item_names as select name from item"));
		}

		public ArrayList<String> getCreateSql() {
			return new ArrayList<String>(Arrays.asList(mSchema.getCreateSql()));
		}
	}

	static class Helper extends SQLiteOpenHelperDefault {
		Helper(int version) {
			super(RuntimeEnvironment.getApplication(), "test.db", null, version);
		}

		public ArrayList<TableBase<? extends ContentProvider, ? extends Schema>> getTableList() {
			ArrayList<TableBase<? extends ContentProvider, ? extends Schema>> list = new ArrayList<TableBase<? extends ContentProvider, ? extends Schema>>();
			list.add(new ItemTable());
			// The view selects from item, and the table is listed before it.
			list.add(new ItemNames());
			return list;
		}
	}

	private static int count(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("select count(*) from item_names", null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	@Test
	public void helperCreatesTablesAndViewsAndRebuildsOnVersionChange() {
		Helper helper = new Helper(1);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("insert into item (name) values (?)", new Object[] { "pen" });
		assertEquals(1, count(db));
		helper.close();

		helper = new Helper(2);
		// Same file, higher version: the item row is gone, so a version change rebuilds the tables
		// instead of keeping the data.
		assertEquals(0, count(helper.getWritableDatabase()));
		helper.close();
	}

	@Test
	public void schemaGivesFieldNamesAndUris() {
		ItemTable table = new ItemTable();
		assertEquals("[_id, name]", Arrays.toString(table.getSchema().getFieldNames()));
		// No content URI exists until setContentString is called, so there is no by-id URI either.
		assertNull(table.getByIdUri(3));
		table.setContentString("item", "tw.test");
		assertEquals("content://tw.test/item", table.getSchema().getContentUri().toString());
		assertEquals("content://tw.test/item/3", table.getByIdUri(3).toString());
		assertNull(new ItemNames().getSchema().getFieldNames());
		assertEquals("drop view if exists item_names", new ItemNames().getDropSql());
	}

	@Test
	public void cursorReadsCheckNull() {
		MatrixCursor matrix = new MatrixCursor(new String[] { "n", "t", "b", "f" });
		// Row one holds an SQL null, the text "null", "TRUE" and 2.5; row two holds a long, plain
		// text, "1" and a null float.
		matrix.addRow(new Object[] { null, "null", "TRUE", 2.5f });
		matrix.addRow(new Object[] { 7L, "x", "1", null });
		ELCursorWrapper cursor = new ELCursorWrapper(matrix);
		cursor.moveToFirst();
		assertEquals(JSONObject.NULL, cursor.getLongCheckNull(0));
		assertEquals(JSONObject.NULL, cursor.getIntCheckNull(0));
		// The four-letter text null counts as null, not as a string.
		assertEquals(JSONObject.NULL, cursor.getStringCheckNull(1));
		assertEquals(JSONObject.NULL, cursor.getBooleanCheckNull(0));
		assertEquals(true, cursor.getBooleanCheckNull(2));
		assertEquals(2.5f, cursor.getFloatCheckNull(3));
		// The opt forms return the given default wherever the get forms would return
		// JSONObject.NULL.
		assertEquals(Long.valueOf(9), cursor.optLongCheckNull(0, 9L));
		assertEquals("fb", cursor.optStringCheckNull(1, "fb"));
		assertEquals(false, cursor.optBooleanCheckNull(1, false));
		assertEquals(true, cursor.optBooleanCheckNull(2, false));

		cursor.moveToNext();
		assertEquals(7L, cursor.getLongCheckNull(0));
		assertEquals("x", cursor.getStringCheckNull(1));
		// Only text equal to true, in any case, reads as true, so "1" gives false.
		assertEquals(false, cursor.getBooleanCheckNull(2));
		assertEquals(Float.valueOf(1.5f), cursor.optFloatCheckNull(3, 1.5f));
		assertEquals(Double.valueOf(0.5), cursor.optDoubleCheckNull(3, 0.5));
		cursor.close();
	}
}
