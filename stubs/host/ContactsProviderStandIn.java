/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which belongs to the host.
 * It serves, from an in-memory SQLite database, the URIs and columns that the app queries: contacts,
 * contacts/<id>, contacts/<id>/photo, contacts/lookup/<key>[/<id>], data/phones, data/emails, data/emails/lookup/<address> and
 * phone_lookup/<number>. A run or test puts rows in with insert on "contacts" (display_name, lookup,
 * in_visible_group, photo) and on "data" (contact_id, mimetype, data1, data4), and may update or delete them;
 * every change is told to the observers of the contacts' vCard URI, as the host's provider does.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {
    /**
     * Where a photo is stored, photo_thumb_uri holds the literal 'photo' rather than a content
     * URI, as Android's provider gives.
     */
    private static final String CONTACT_COLUMNS = "c._id AS _id, c._id AS contact_id, c.display_name AS display_name, c.lookup AS lookup, "
            + "c.in_visible_group AS in_visible_group, CASE WHEN c.photo IS NULL THEN NULL ELSE 'photo' END AS photo_thumb_uri";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT, in_visible_group INTEGER DEFAULT 1, photo BLOB)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER DEFAULT 2, data4 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = "1";
        String[] whereArgs = new String[0];
        if (path.get(0).equals("data")) {
            table = "(SELECT d._id AS _id, d.contact_id AS contact_id, d.data1 AS data1, d.data2 AS data2, d.data4 AS data4, d.mimetype AS mimetype, "
                    + "c.display_name AS display_name, c.lookup AS lookup FROM data d JOIN contacts c ON c._id = d.contact_id)";
            where = "mimetype = ?";
            whereArgs = new String[] { path.get(1).equals("phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
            if (path.size() > 3 && path.get(2).equals("lookup")) {
                where += " AND data1 = ?";
                whereArgs = new String[] { whereArgs[0], Uri.decode(path.get(3)) };
            }
        } else if (path.get(0).equals("phone_lookup")) {
            // A number matches only as written in data1, while Android's phone_lookup also matches
            // the same number written in other formats.
            table = "(SELECT " + CONTACT_COLUMNS + ", d.data1 AS number FROM contacts c JOIN data d ON c._id = d.contact_id AND d.mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";
            where = "number = ?";
            whereArgs = new String[] { path.get(1) };
        } else {
            table = "(SELECT " + CONTACT_COLUMNS + ", c.photo AS data15 FROM contacts c)";
            if (path.size() > 2 && path.get(1).equals("lookup")) {
                where = "lookup = ?";
                whereArgs = new String[] { path.get(2) };
            } else if (path.size() > 1) {
                where = "_id = ?";
                whereArgs = new String[] { path.get(1) };
            }
        }
        if (selection != null) {
            where = "(" + where + ") AND (" + selection + ")";
            String[] all = new String[whereArgs.length + (args == null ? 0 : args.length)];
            System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
            if (args != null) System.arraycopy(args, 0, all, whereArgs.length, args.length);
            whereArgs = all;
        }
        String columns = projection == null ? "*" : String.join(", ", projection);
        return db.rawQuery("SELECT " + columns + " FROM " + table + " WHERE " + where + (order == null ? "" : " ORDER BY " + order), whereArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        changed();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update(uri.getPathSegments().get(0), values, selection, args);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(uri.getPathSegments().get(0), selection, args);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, while Android's contacts provider gives the MIME type of its contact
        // and data rows.
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_VCARD_URI, null);
    }
}
