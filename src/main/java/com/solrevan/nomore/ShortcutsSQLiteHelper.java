/*
 * Defines the shortcuts table and creates it in journal.db through SQLiteOpenHelper. The helper
 * calls onCreate when the file has no schema yet, and onUpgrade when DATABASE_VERSION is higher
 * than the stored version. ShortcutsDataSource builds its queries and cursor indexes from the
 * column constants declared here.
 */
package com.solrevan.nomore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ShortcutsSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_SHORTCUTS = "shortcuts_db";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NAME = "date";
	public static final String COLUMN_CONTENT = "entry";

	public static final String DATABASE_NAME = "journal.db";
	/**
	 * Raising this number triggers onUpgrade, which drops the table with all stored shortcuts and
	 * then creates it again empty.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_SHORTCUTS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TYPE
			+ " text not null, " + COLUMN_NAME
			+ " text not null, " + COLUMN_CONTENT + " text not null);";

	public ShortcutsSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ShortcutsSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS keeps the drop from failing when the table is missing, so onCreate can always
		// rebuild it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHORTCUTS);
		onCreate(db);
	}

}
