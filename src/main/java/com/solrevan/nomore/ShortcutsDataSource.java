/*
 * Wraps the shortcuts table behind insert, update, delete and read-all calls. The constructor only
 * builds the ShortcutsSQLiteHelper. open must be called before any other method, because they all
 * use the database handle it stores, and close shuts the helper. Rows are matched by their id
 * column, and each read row becomes a Shortcut built from the columns in allColumns order.
 */
package com.solrevan.nomore;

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
	 * The order of these columns fixes the cursor indexes read below: 0 is id, 1 is type, 2 is
	 * name and 3 is content.
	 */
	private String[] allColumns = { ShortcutsSQLiteHelper.COLUMN_ID,
			ShortcutsSQLiteHelper.COLUMN_TYPE, ShortcutsSQLiteHelper.COLUMN_NAME,
			ShortcutsSQLiteHelper.COLUMN_CONTENT};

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
		// insert returns the new row's id, and the following query uses that id to read the row
		// back and log it.
		long insertId = database.insert(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, null,
				values);
		Log.d("DEBUG", "Comment added with id: " + insertId);
		Cursor cursor = database.query(ShortcutsSQLiteHelper.TABLE_SHORTCUTS,
				allColumns, ShortcutsSQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Shortcut newShortcut = cursorToShortcut(cursor);
		System.out.println("DEBUG Comment Just added Comment with id: "
				+ newShortcut.getId());
		cursor.close();
	}

	public void editShortcutFromId(long id, String name, String content) {
		ContentValues values = new ContentValues();
		values.put(ShortcutsSQLiteHelper.COLUMN_NAME, name);
		values.put(ShortcutsSQLiteHelper.COLUMN_CONTENT, content);
		// The id is placed straight into the where clause. The type is not touched, so an edit
		// changes only the name and the content.
		database.update(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, values,
				ShortcutsSQLiteHelper.COLUMN_ID + " = " + id, null);
	}

	public void deleteShortcut(Shortcut shortcut) {
		long id = shortcut.getId();
		System.out.println("DEBUG Comment deleted with id: " + id);
		database.delete(ShortcutsSQLiteHelper.TABLE_SHORTCUTS, ShortcutsSQLiteHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public ArrayList<Shortcut> getAllShortcuts() {
		ArrayList<Shortcut> shortcuts = new ArrayList<Shortcut>();

		Cursor cursor = database.query(ShortcutsSQLiteHelper.TABLE_SHORTCUTS,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		while (!cursor.isAfterLast()) {
			Shortcut shortcut = new Shortcut(cursor.getLong(0),cursor.getInt(1),
					cursor.getString(2), cursor.getString(3));
			shortcuts.add(shortcut);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return shortcuts;
	}

	private Shortcut cursorToShortcut(Cursor cursor) {
		Shortcut shortcut = new Shortcut(cursor.getLong(0),cursor.getInt(1),
				cursor.getString(2), cursor.getString(3));
		shortcut.setId(cursor.getLong(0));
		return shortcut;
	}
}
