/*
 * Thin wrapper over one SQLiteDatabase handle. open sets the handle and close clears it. Query,
 * update, transaction and statement calls pass straight through, so each of them needs an open
 * handle or fails on null.
 */
package com.cyroza.gentlemaps.paopao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cyroza.gentlemaps.paopao.util.Utils;

/**
 * Opens one SQLite file of the databases folder. open() takes the file whose name is stored
 * under DATABASE_NAME (the one DBVersionManager copied or downloaded).
 */
public class DBAdapter {

	private final Context mContext;
	private SQLiteDatabase mDb = null;

	public DBAdapter(Context context) {
		mContext = context;
	}

	public void open() {
		String name = Utils.getSharedPreference(mContext).getString("DATABASE_NAME", "");
		open(name, true);
	}

	/**
	 * The name is resolved inside the app's databases folder; openDatabase throws if the file
	 * can't be opened.
	 */
	public void open(String name, boolean writable) {
		String path = mContext.getDatabasePath(name).getPath();
		mDb = SQLiteDatabase.openDatabase(path, null,
				writable ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Works before open or when called twice in a row, and always leaves the handle null.
	 */
	public void close() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
		mDb = null;
	}

	public Cursor query(String sql) {
		return mDb.rawQuery(sql, null);
	}

	public Cursor query(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	/**
	 * Accepts null or closed cursors, so finally blocks can call it without checks.
	 */
	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDb.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Use as begin, setTransactionSuccessful, then endTransaction in a finally block; ending
	 * without marking success rolls the changes back.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public SQLiteStatement compileStatement(String sql) {
		return mDb.compileStatement(sql);
	}
}
