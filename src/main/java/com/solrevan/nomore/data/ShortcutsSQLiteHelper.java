/*
 * Declares the shortcuts table and its column names, and creates that table in journal.db the
 * first time the database is opened. On a version change the table is dropped and then rebuilt
 * empty, so every stored shortcut is lost. The version is 1, so the rebuild only runs on devices
 * whose stored version is lower than the constant.
 */
package com.solrevan.nomore.data;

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
	 * SQLiteOpenHelper compares this number with the version stored in the file; raising it makes
	 * onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_SHORTCUTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TYPE + " text not null, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_CONTENT + " text not null" 
			+");";

	public ShortcutsSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file has no schema yet. onUpgrade also calls it after
		// dropping the table.
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ShortcutsSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHORTCUTS);
		onCreate(db);
	}

}
