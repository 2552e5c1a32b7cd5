/*
 * Drives the friends screen, the import on the accounts screen and the resync after a contacts
 * change, with rows written straight into the app's databases. accounts and open seed one account
 * of each type with friends and launch the screens. contact adds phone-book rows. grid, tap,
 * longPress, button and pick act on the UI as a user and Android would, and each of them ends with
 * Host.settle, so background work finishes before the next step. query reads one value back from
 * whichever database holds the table named in the SQL.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.lannera.droidengerlite.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The friends screen and the contacts: pages and grid, chat, link to a contact, import, resync on a contacts change. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /** A Jabber account with the given friends ("address", status pairs) and a Google Talk one with one friend, put in
     *  through the app's database helper as the roster sync writes them; then the accounts screen. */
    static UserProfileManagerActivity accounts(Object... friends) {
        // Opening the helper creates the schema at its current version, so the inserts below match
        // the columns it defines.
        SQLiteDatabase db = new AccountDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String me : new String[] { "7 me@localhost", "5 me@gmail.com" }) {
            ContentValues v = new ContentValues();
            // The leading number of each string is the account type and the rest is the account
            // name; type 7 is the account the first page, titled JABBER, shows.
            v.put("type", Integer.valueOf(me.split(" ")[0])); v.put("account", me.split(" ")[1]); v.put("nickname", "Me"); v.put("sync", -2147483647);
            db.insert("user_profile_account", null, v);
        }
        // Two slots are appended so the type 5 account always has one friend, giving the second
        // page a row to show.
        friends = Arrays.copyOf(friends, friends.length + 2);
        friends[friends.length - 2] = "dan@gmail.com";
        friends[friends.length - 1] = 0;
        for (int i = 0; i < friends.length; i += 2) {
            String address = (String) friends[i];
            ContentValues v = new ContentValues();
            // The nickname is the address up to the @, which the grid shows while the friend has
            // no linked contact; the unlink test expects contact_name to go back to this '~'.
            v.put("account", address); v.put("nickname", address.split("@")[0]); v.put("contact_name", "~"); v.put("status", (Integer) friends[i + 1]);
            // Addresses ending in gmail.com get type 5 and the type 5 owner account, and all
            // others get type 7 and the type 7 owner account.
            v.put("type", address.endsWith("gmail.com") ? 5 : 7); v.put("user_account", address.endsWith("gmail.com") ? "me@gmail.com" : "me@localhost");
            v.put("sync", -2147483647); v.put("avatar_hash", ""); v.put("avatar_time", 0);
            db.insert("im_contacts_accounts", null, v);
        }
        db.close();
        // Host.launch starts the service before building the activity, so the screen binds to it
        // on creation.
        return Host.launch(UserProfileManagerActivity.class);
    }

    /** Opens the friends screen with the Jabber account's friends button. */
    static ContactsAccountActivity open(Object... friends) {
        return Host.friends(accounts(friends));
    }

    /** A phone-book contact in the contacts provider stand-in; returns its URI as the contact picker does. */
    static Uri contact(String name, String lookup, int visible, String email) {
        ContentValues v = new ContentValues();
        v.put("display_name", name); v.put("lookup", lookup); v.put("in_visible_group", visible);
        // The URI of the inserted contact ends with its numeric id, which the e-mail data row
        // needs as contact_id.
        Uri uri = Host.contacts().insert(ContactsContract.Contacts.CONTENT_URI, v);
        if (email != null) {
            v = new ContentValues();
            v.put("contact_id", Long.parseLong(uri.getLastPathSegment())); v.put("data1", email);
            v.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            Host.contacts().insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return uri;
    }

    static GridView grid(ContactsAccountActivity screen, int page) {
        GridView grid = screen.pageFragments[page].views.twoWayGrid;
        // A grid that is not attached has no child views until it is measured and laid out; a 480
        // by 800 pass creates the children that shown, tap and longPress read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    /** The names that the page's grid shows. */
    static String shown(ContactsAccountActivity screen, int page) {
        GridView grid = grid(screen, page);
        StringBuilder names = new StringBuilder();
        // Only laid-out children are read, so a name lists only if its cell fits within the 480 by
        // 800 area.
        for (int i = 0; i < grid.getChildCount(); i++)
            names.append(i > 0 ? "," : "").append(((TextView) grid.getChildAt(i).findViewById(R.id.txtContactSingleNickname)).getText());
        return names.toString();
    }

    static void tap(ContactsAccountActivity screen, int position) {
        GridView grid = grid(screen, 0);
        // performItemClick calls the grid's item listener with the child view, its position and
        // its adapter id, as a real tap would.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Host.settle();
    }

    static void click(View view) {
        view.performClick();
        Host.settle();
    }

    /**
     * The dialog fragment is found by its tag, and which is an AlertDialog button constant such as
     * BUTTON_POSITIVE.
     */
    static void button(FragmentActivity screen, String tag, int which) {
        ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getButton(which).performClick();
        Host.settle();
    }

    /** Long press on a friend, then a button of the dialog that it opens. */
    static void longPress(ContactsAccountActivity screen, int position, String tag, int which) {
        GridView grid = grid(screen, 0);
        // Calls the grid's long-click listener directly, with the arguments a long press on that
        // child would pass.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Host.settle();
        // The settle above lets the dialog fragment be added before button looks it up by tag.
        button(screen, tag, which);
    }

    /** Answers the contact picker as Android does: an ACTION_PICK result with the contact's URI. */
    static void pick(ContactsAccountActivity screen, Uri contact) {
        // Taking the next started intent both consumes the picker request and checks that it is an
        // ACTION_PICK.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // receiveResult delivers RESULT_OK with the contact URI to the screen's onActivityResult,
        // as for a request it started.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        Host.settle();
    }

    static String query(String sql) {
        // keys_validity lives in the messages database and every other table read here in the
        // account database, so the SQL text chooses the helper.
        SQLiteDatabase db = (sql.contains("keys_validity") ? new MessagesDatabaseHelper(RuntimeEnvironment.getApplication())
                : new AccountDatabaseHelper(RuntimeEnvironment.getApplication())).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns only the first column of the first row, and null when the query finds no
            // rows.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** A page per IM account with its title; the grid, the online and linked-only filters, multiple selection. */
    @Test
    public void pagesFiltersAndSelection() {
        // ann has status 1 and bob and cid have 0; accounts also adds dan, who is the only friend
        // on the second page.
        ContactsAccountActivity screen = open("ann@localhost", 1, "bob@localhost", 0, "cid@localhost", 0);
        ContactsAccountFragment page = screen.pageFragments[0];
        assertEquals("JABBER", screen.accountAdapter.getPageTitle(0));
        assertEquals("GOOGLE TALK", screen.accountAdapter.getPageTitle(1));
        assertEquals("ann,bob,cid", shown(screen, 0));
        assertEquals("dan", shown(screen, 1));
        // The online toggle leaves only ann; turning on the linked-only toggle as well hides her
        // too, since no friend here is linked.
        click(page.views.onlineToggle);
        assertEquals("ann", shown(screen, 0));
        click(page.views.synchroToggle);
        assertEquals("", shown(screen, 0));
        click(page.views.onlineToggle);
        click(page.views.synchroToggle);
        // With both toggles off again, the full list returns.
        assertEquals("ann,bob,cid", shown(screen, 0));
        click(page.views.selectionToggle);
        // In selection mode a tap selects rather than opening a chat, so the count reads 2 and no
        // activity was started.
        tap(screen, 0);
        tap(screen, 2);
        assertEquals("2", page.views.countButton.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The first back press leaves selection mode and resets the count instead of closing the
        // screen.
        screen.onBackPressed();
        assertFalse(page.views.selectionToggle.isChecked());
        assertEquals("0", page.views.countButton.getText().toString());
        assertFalse(screen.isFinishing());
        // Opened with no account to show, it has no page and back closes it
        ContactsAccountActivity empty = Robolectric.buildActivity(ContactsAccountActivity.class, new Intent()).setup().get();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    /** A tap on a friend, unlinked or linked to a contact, or several selected and the message button, opens the
     *  conversation with them. */
    @Test
    public void chat() {
        Uri ann = contact("Ann Lee", "k-ann", 1, null);
        ContactsAccountActivity screen = open("ann@localhost", 1, "bob@localhost", 0, "cid@localhost", 0);
        // Links ann to Ann Lee, after which her cell at position 0 shows the contact name.
        longPress(screen, 0, "ADD_SYNCHRO_DIALOG", AlertDialog.BUTTON_POSITIVE);
        pick(screen, ann);
        for (String name : new String[] { "bob", "Ann Lee" }) {
            // bob sits at position 1, and the linked ann at position 0 now reads Ann Lee.
            tap(screen, name.equals("bob") ? 1 : 0);
            Intent chat = shadowOf(screen).getNextStartedActivity();
            assertEquals(ContactConversationActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("[" + name + "]", Arrays.toString(chat.getStringArrayExtra("com.lannera.recipientsname")));
            ArrayList<View> shown = new ArrayList<>();
            // Building the conversation from the intent checks that the same name also appears on
            // that screen.
            Robolectric.buildActivity(ContactConversationActivity.class, chat).setup().get().getWindow().getDecorView()
                    .findViewsWithText(shown, name, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(shown.isEmpty());
        }
        click(screen.pageFragments[0].views.selectionToggle);
        tap(screen, 1);
        tap(screen, 2);
        // With bob and cid selected, the count button opens one conversation for both of them.
        click(screen.pageFragments[0].views.countButton);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, chat.getIntExtra("com.lannera.recipientsnumber", 0));
        assertEquals("[bob, cid]", Arrays.toString(chat.getStringArrayExtra("com.lannera.recipientsname")));
        ContactConversationActivity conversation = Robolectric.buildActivity(ContactConversationActivity.class, chat).setup().get();
        Host.settle();
        // The spinner is opened before reading its drop-down, and row 2 is expected to show cid.
        click(conversation.viewHolder.recipientAccountSpinner);
        View row = conversation.recipientAdapter.getDropDownView(2, null, conversation.viewHolder.recipientAccountSpinner);
        assertEquals("cid", MainScreenTest.text(row, R.id.txtNicknameRecipientsAccountsSpinner));
    }

    /** Long press links a friend to a picked contact, a hidden contact is refused, and the link is undone. */
    @Test
    public void linkAndUnlink() {
        Uri ann = contact("Ann Lee", "k-ann", 1, null);
        Uri hidden = contact("Hid Den", "k-hid", 0, null);
        ContactsAccountActivity screen = open("ann@localhost", 1, "bob@localhost", 0);
        longPress(screen, 0, "ADD_SYNCHRO_DIALOG", AlertDialog.BUTTON_POSITIVE);
        pick(screen, ann);
        // After the pick, the friend's row holds the contact's lookup key and display name, and
        // keys_validity records the key with the contact URI.
        assertEquals("k-ann Ann Lee", query("SELECT key || ' ' || contact_name FROM im_contacts_accounts WHERE account = 'ann@localhost'"));
        assertEquals("k-ann Ann Lee " + ann, query("SELECT key || ' ' || contact_name || ' ' || contact_uri FROM keys_validity"));
        assertEquals("Ann Lee,bob", shown(screen, 0));
        tap(screen, 0);
        // Tapping a linked friend passes the contact URI to the conversation in the contacturi0
        // extra.
        assertEquals(ann.toString(), shadowOf(screen).getNextStartedActivity().getStringExtra("com.lannera.contacturi0"));
        longPress(screen, 1, "ADD_SYNCHRO_DIALOG", AlertDialog.BUTTON_POSITIVE);
        // The contact has in_visible_group 0, so the link is refused with a toast, and bob's row
        // keeps no key and '~' as contact_name.
        pick(screen, hidden);
        assertEquals(screen.getString(R.string.TOAST_ERROR_SYNCHRO_CONTACT_NOT_VISIBLE), ShadowToast.getTextOfLatestToast());
        assertEquals("~", query("SELECT ifnull(key, '') || contact_name FROM im_contacts_accounts WHERE account = 'bob@localhost'"));
        // On a linked friend the long press opens a different dialog, whose neutral button removes
        // the link; the row returns to no key and '~', and the grid shows the nickname again.
        longPress(screen, 0, "EDITDELETE_SYNCHRO_DIALOG", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("~", query("SELECT ifnull(key, '') || contact_name FROM im_contacts_accounts WHERE account = 'ann@localhost'"));
        assertEquals("ann,bob", shown(screen, 0));
    }

    /** The accounts screen's import button links unlinked friends to phone-book contacts by e-mail or by name. */
    @Test
    public void importContacts() {
        // Expected outcome: ann links by her e-mail, bob.stone links by name to Bob Stone, and cid
        // stays unlinked even though a contact named Cid exists.
        contact("Ann Lee", "k-ann", 1, "ann@localhost");
        contact("Bob Stone", "k-bob", 1, null);
        contact("Cid", "k-cid", 1, null);
        UserProfileManagerActivity screen = accounts("ann@localhost", 0, "bob.stone@localhost", 0, "cid@localhost", 0);
        click(screen.accountViews.importContactsButton);
        button(screen, "IMPORT_CONTACTS_DIALOG", AlertDialog.BUTTON_POSITIVE);
        String progress = screen.getString(R.string.DIALOG_PROGRESS_IMPORT_CONTACTS_TEXT);
        // The progress dialog with the import text must have been shown and already dismissed,
        // which proves the import finished within the settle.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.txtProgressMessage) != null
                && progress.equals(((TextView) d.findViewById(R.id.txtProgressMessage)).getText().toString()) && !d.isShowing()));
        // The static dialog reference is cleared once the import ends.
        assertNull(UserProfileManagerActivity.importContactsDialog);
        assertEquals(screen.getString(R.string.TOAST_FRIENDS_IMPORTED_SUCCESFULLY), ShadowToast.getTextOfLatestToast());
        assertEquals("ann@localhost=k-ann/Ann Lee,bob.stone@localhost=k-bob/Bob Stone,cid@localhost=/~", query(
                "SELECT group_concat(account || '=' || ifnull(key, '') || '/' || contact_name) FROM im_contacts_accounts WHERE type = 7"));
        assertEquals("k-ann,k-bob", query("SELECT group_concat(key) FROM keys_validity"));
        // The service's static key list must hold the new keys as well as the table.
        assertEquals("[k-ann, k-bob]", ServiceNetworkMessaging.keyList.toString());
    }

    /** A change in the contacts provider makes the service resync its contact keys and reload the friends. */
    @Test
    public void contactsChangeResyncsKeys() {
        Uri ann = contact("Ann Lee", "k-ann", 1, null);
        ContactsAccountActivity screen = open("ann@localhost", 1);
        longPress(screen, 0, "ADD_SYNCHRO_DIALOG", AlertDialog.BUTTON_POSITIVE);
        pick(screen, ann);
        ContentValues v = new ContentValues();
        v.put("display_name", "Ann Smith");
        // Renaming the contact in the provider notifies its observers; the main looper is then
        // moved seven seconds ahead so any delayed work posted on that change gets to run.
        Host.contacts().update(ContactsContract.Contacts.CONTENT_URI, v, "_id = ?", new String[] { ann.getLastPathSegment() });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Host.settle();
        // The new name must reach keys_validity, the service's static name list and the friend's
        // grid cell.
        assertEquals("Ann Smith", query("SELECT contact_name FROM keys_validity WHERE key = 'k-ann'"));
        assertEquals("[Ann Smith]", ServiceNetworkMessaging.contactNameList.toString());
        assertEquals("Ann Smith", shown(screen, 0));
    }
}
