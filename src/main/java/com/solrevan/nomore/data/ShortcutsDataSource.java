/*
 * Stores shortcuts in a SQLite table and reads them back through insert, update, delete and list
 * calls. The constructor only builds the helper. open() must run before any other method, because
 * each one uses the database handle it sets, and close() releases that handle through the helper.
 * Rows are addressed by their numeric id, which is written into the where clause. Each row becomes
 * a Shortcut by reading its four columns in the order set by allColumns.
 */
package com.solrevan.nomore.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class ShortcutsDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ShortcutsSQLiteHelper dbHelper;
	/**
	 * This order fixes the cursor indexes 0 to 3 that the row readers below depend on: id, type,
	 * name, content.
	 */
	private String[] allColumns = { ShortcutsSQLiteHelper.COLUMN_ID, ShortcutsSQLiteHelper.COLUMN_TYPE,
			ShortcutsSQLiteHelper.COLUMN_NAME, ShortcutsSQLiteHelper.COLUMN_CONTENT };

	public ShortcutsDataSource(Context context) {
		dbHelper = new ShortcutsSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void createShortcut(int type, String name, String content) {
		ContentValues values = new ContentValues();
		values.put(ShortcutsSQLiteHelper.COLUMN_TYPE, type);
		values.put(ShortcutsSQLiteHelper.COLUMN_NAME, name);
		values.put(ShortcutsSQLiteHelper.COLUMN_CONTENT, content);
		// insert returns the new row id, or -1 when the row could not be written.
		long insertId = database.insert(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, null,
				values);
		Log.d("DEBUG","Comment added with id: " + insertId);
		// Reads the just-inserted row back by its id and converts it, only so its id can be
		// logged. The method still returns nothing to its caller.
		Cursor cursor = database.query(ShortcutsSQLiteHelper.TABLE_SHORTCUTS,
				allColumns, ShortcutsSQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Shortcut newShortcut = cursorToShortcut(cursor);
		System.out.println("DEBUG Comment Just added Comment with id: " + newShortcut.getId());
		cursor.close();
	}

	public void editShortcutFromId(long id, String name, String content) {
		ContentValues values = new ContentValues();
		values.put(ShortcutsSQLiteHelper.COLUMN_NAME, name);
		values.put(ShortcutsSQLiteHelper.COLUMN_CONTENT, content);
		// Only name and content are changed; type and id keep their stored values. Because id is
		// the primary key, at most one row matches.
		database.update(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, values, ShortcutsSQLiteHelper.COLUMN_ID + " = "
				+ id, null);
	}

	public void deleteShortcut(Shortcut shortcut) {
		// Only the id of the given shortcut is used; an id with no matching row deletes nothing.
		long id = shortcut.getId();
		System.out.println("DEBUG Comment deleted with id: " + id);
		database.delete(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, ShortcutsSQLiteHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public ArrayList<Shortcut> getAllShortcuts() {
		ArrayList<Shortcut> entries = new ArrayList<>();
		Cursor cursor = database.query(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, allColumns,
				null, null, null, null, null);
		cursor.moveToFirst();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		while (!cursor.isAfterLast()) {
			Shortcut entry = new Shortcut(
					cursor.getLong(0), 
					cursor.getInt(1), 
					cursor.getString(2),
					cursor.getString(3));
			entries.add(entry);
			cursor.moveToNext();
		}
		cursor.close();
		return  entries;
	}

	private Shortcut cursorToShortcut(Cursor cursor) {
		Shortcut entry = new Shortcut(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),cursor.getString(3));
		// The id was already passed to the constructor from column 0; this sets the same value
		// again.
		entry.setId(cursor.getLong(0));
		return entry;
	}
}
