/*
 * Defines the SQLite schema for the account store, with one table of user profile accounts and one
 * of IM contact accounts, and the column additions that bring files at version 1 or 2 up to
 * version 3. The constructor hands the file name and version 3 to the superclass, onCreate builds
 * a fresh schema and onUpgrade alters an older one.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AccountDatabaseHelper extends SharedDatabaseHelper {
	
	AccountDatabaseHelper(final Context context) {
		super(
			context,
			"application_accounts",	// Filename
			null,
			3	// Current version
		);
	}
	
	@Override
	public final void onCreate(final SQLiteDatabase database) {
		
		// Both CREATE TABLE statements share one transaction, so if either throws,
		// setTransactionSuccessful is skipped and neither table is kept.
		database.beginTransaction();
		try {
			// Create the table of user profiles
			database.execSQL(
				"CREATE TABLE user_profile_account (" +
					"id INTEGER PRIMARY KEY," +
					"account TEXT, " +
					"nickname TEXT, " +
					"status TEXT, " +
					"type INTEGER, " +
					"photo BLOB, " +
					"avatar_hash TEXT, " +
					"avatar_time INTEGER, " +
					"sync INTEGER" +
				");"
			);
			
			database.execSQL(
				"CREATE TABLE im_contacts_accounts (" +
					"id INTEGER PRIMARY KEY," +
					"key TEXT, " +
					"contact_name TEXT, " +
					"account TEXT, " +
					"nickname TEXT, " +
					"status INTEGER, " +
					"status_text TEXT, " +
					"type INTEGER, " +
					"photo BLOB, " +
					"avatar_hash TEXT, " +
					"avatar_time INTEGER, " +
					"user_account TEXT, " +
					"sync INTEGER" +
				");"
			);
			database.setTransactionSuccessful();
		} catch (Exception e) {
		}
		// endTransaction commits only when setTransactionSuccessful ran; otherwise it rolls back.
		database.endTransaction();
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {

		// Worked: 1 to 3 runs both blocks, first adding avatar_hash and avatar_time to
		// im_contacts_accounts, then to user_profile_account; 2 to 3 runs only the second pair.
		if (oldVersion == 1) {
			if (newVersion >= 2) {
				// Upgrade to version 2
				database.execSQL("ALTER TABLE im_contacts_accounts ADD avatar_hash TEXT");
				// DEFAULT 0 gives rows that already exist an avatar_time of 0 rather than null.
				database.execSQL("ALTER TABLE im_contacts_accounts ADD avatar_time INTEGER DEFAULT 0");
			}
			if (newVersion > 2) {
				// Upgrade to version 3
				database.execSQL("ALTER TABLE user_profile_account ADD avatar_hash TEXT");
				database.execSQL("ALTER TABLE user_profile_account ADD avatar_time INTEGER DEFAULT 0");
			}
		} else if (oldVersion == 2) {
			// Upgrade to version 3
			database.execSQL("ALTER TABLE user_profile_account ADD avatar_hash TEXT");
			database.execSQL("ALTER TABLE user_profile_account ADD avatar_time INTEGER DEFAULT 0");
		}
	}
}
