/*
 * Checks that the account and message database helpers upgrade hand-built older schemas to match
 * what they create new. The account test first records the column names of both tables from a
 * fresh helper. Then, for versions 1 and 2, it writes the old tables by hand, stamps their
 * version, reopens them through the helper and compares the sorted name lists. The message test
 * builds a version 2 keys_validity table holding one row, upgrades it and checks the new column's
 * value and the kept unique-key rule. The database file is deleted between runs, so each helper
 * opens only the file just written.
 */
package com.lannera.droidenger;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account and message databases: an old database upgraded by the helpers gets the schema that a new one is made with. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountDatabaseUpgradesFromVersionsOneAndTwo() {
        // Each columns call opens and closes its own helper, so this list comes from a database
        // created at the helper's current version; the delete that follows makes the loop start
        // with no file.
        String fresh = columns(new AccountDatabaseHelper(context), "im_contacts_accounts") + columns(new AccountDatabaseHelper(context), "user_profile_account");
        context.deleteDatabase("application_accounts");
        for (int version = 1; version <= 2; version++) {
            SQLiteDatabase old = context.openOrCreateDatabase("application_accounts", 0, null);
            old.execSQL("CREATE TABLE user_profile_account (id INTEGER PRIMARY KEY, account TEXT, nickname TEXT, status TEXT, type INTEGER, photo BLOB, sync INTEGER)");
            old.execSQL("CREATE TABLE im_contacts_accounts (id INTEGER PRIMARY KEY, key TEXT, contact_name TEXT, account TEXT, nickname TEXT, status INTEGER, status_text TEXT, type INTEGER, photo BLOB, "
                    + (version == 2 ? "avatar_hash TEXT, avatar_time INTEGER, " : "") + "user_account TEXT, sync INTEGER)");
            // setVersion writes SQLite's user_version, which the helper compares with its own
            // version to run its upgrade from exactly this number.
            old.setVersion(version);
            old.close();
            // Both sides are sorted, so the comparison checks only which columns exist, whatever
            // order the upgrade leaves added columns in.
            assertEquals(sorted(fresh), sorted(columns(new AccountDatabaseHelper(context), "im_contacts_accounts") + columns(new AccountDatabaseHelper(context), "user_profile_account")));
            context.deleteDatabase("application_accounts");
        }
    }

    @Test
    public void messageDatabaseUpgradeAddsCurrentKeyWithItsDefault() {
        SQLiteDatabase old = context.openOrCreateDatabase("messages_archive", 0, null);
        old.execSQL("CREATE TABLE keys_validity (id INTEGER PRIMARY KEY, key TEXT UNIQUE ON CONFLICT IGNORE, contact_uri TEXT, contact_name TEXT)");
        old.execSQL("INSERT INTO keys_validity (key) VALUES ('k1')");
        old.setVersion(2);
        old.close();
        SQLiteDatabase db = new MessagesDatabaseHelper(context).getWritableDatabase();
        // The same key again: UNIQUE ON CONFLICT IGNORE drops this insert, so the count stays 1
        // only if the upgraded table kept that constraint.
        db.execSQL("INSERT INTO keys_validity (key) VALUES ('k1')");
        Cursor c = db.rawQuery("SELECT current_key FROM keys_validity", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The row that existed before the upgrade must read a single space in current_key, the
        // default the upgrade gives it.
        assertEquals(" ", c.getString(0));
        c.close();
    }

    private static String columns(SQLiteOpenHelper helper, String table) {
        Cursor c = helper.getReadableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) names.append(table).append('.').append(c.getString(1)).append(' ');
        c.close();
        // Closing the helper releases the file, so the next helper or deleteDatabase sees it
        // closed.
        helper.close();
        return names.toString();
    }

    private static String sorted(String words) {
        // trim drops the trailing space that columns appends after every name, so split yields no
        // empty last word.
        String[] list = words.trim().split(" ");
        java.util.Arrays.sort(list);
        return String.join(" ", list);
    }
}
