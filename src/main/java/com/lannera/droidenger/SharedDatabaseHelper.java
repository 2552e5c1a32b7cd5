/*
 * Each getWritableDatabase or getReadableDatabase call adds one reference to the helper's shared
 * SQLiteDatabase before returning it. Each close() then releases one reference, and the database
 * shuts only when the last is released. Both methods are synchronized so the open and the added
 * reference happen together.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Tasks share the app's database helpers and each closes the database when done: every caller
 * holds a reference of its own, so one task's close() can't close it under another task.
 */
abstract class SharedDatabaseHelper extends SQLiteOpenHelper {

	SharedDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		final SQLiteDatabase database = super.getWritableDatabase();
		database.acquireReference();
		return database;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		final SQLiteDatabase database = super.getReadableDatabase();
		database.acquireReference();
		return database;
	}
}
