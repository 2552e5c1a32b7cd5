/*
 * Creates and upgrades the version 3 "messages_archive" SQLite database, which holds the message,
 * conversation and key-validity tables.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MessagesDatabaseHelper extends SharedDatabaseHelper {

	MessagesDatabaseHelper(Context context) {
		super(context, "messages_archive", null, 3);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// All three CREATE TABLE statements run in one transaction; if any throws, the exception
		// is swallowed and endTransaction rolls back, so none of the tables is kept.
		db.beginTransaction();

		try {
			String query = "CREATE TABLE messages_data (id INTEGER PRIMARY KEY,key TEXT, account TEXT, nickname TEXT, type INTEGER, user_account TEXT, user_nickname TEXT, message_object TEXT, message_text TEXT, message_media TEXT, message_media_number INTEGER, message_status TEXT, message_date TEXT, message_direction INTEGER, recipients_number INTEGER);";
			db.execSQL(query);

			query = "CREATE TABLE conversations_data (id INTEGER PRIMARY KEY,key TEXT, account_type TEXT, nickname TEXT, recipients_number INTEGER, messages_unread INTEGER, last_message_id INTEGER, last_message_date TEXT, last_message_text TEXT, last_message_type INTEGER, last_message_status TEXT, key_valid INTEGER);";
			db.execSQL(query);

			// ON CONFLICT IGNORE skips an insert whose key already exists, without an error;
			// current_key defaults to a single space.
			query = "CREATE TABLE keys_validity (id INTEGER PRIMARY KEY, key TEXT UNIQUE ON CONFLICT IGNORE, contact_uri TEXT, contact_name TEXT, current_key TEXT DEFAULT ' ');";
			db.execSQL(query);

			db.setTransactionSuccessful();
		} catch(Exception e) {
		}

		db.endTransaction();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 2 to 3 is handled: it adds the current_key column that onCreate
		// already creates. Any other pair of versions changes nothing.
		if(oldVersion == 2 && newVersion == 3) {
			/*
			 * add new column to table "keys_validity"
			 */
			String query = "ALTER TABLE  keys_validity ADD COLUMN current_key TEXT DEFAULT ' '";
			db.execSQL(query);
		}
	}
}
