/*
 * Exercises the main screen and its new-message picker against a prepared world. That world holds
 * a phone account, an e-mail account, two phone-book contacts, 55 messages from one number, one
 * e-mail and one message from an unknown number. world writes the accounts, starts the service,
 * adds the contacts and stores the messages through the service before reloading its caches;
 * picker then opens the new-message fragment. Tests act through views, menus and share intents,
 * then read back started intents, list rows and preferences. Each step that starts background work
 * is followed by Host.settle or later.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import com.lannera.droidengerlite.R;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: conversation list, new message and recipient picker, shares and links, menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** A phone account, an e-mail account, two phone-book contacts and stored messages; returns the started service. */
    static ServiceNetworkMessaging world() {
        ServiceNetworkMessaging.accountDatabase = null; // a new process for each test: no helper of the last test's application
        ServiceNetworkMessaging.messageDatabase = null;
        SQLiteDatabase db = new AccountDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Type 18 is the phone account and type 19 the e-mail one, and message() picks the
        // matching user_account for each.
        db.execSQL("INSERT INTO user_profile_account (account, nickname, type, sync) VALUES ('phone', 'Me', 18, 0), ('me@localhost', 'Me', 19, 0)");
        db.close();
        ServiceNetworkMessaging service = Host.startService();
        contact("Ann Lee", "5551001", "ann@localhost");
        contact("Bob Roe", "5551002", null);
        // Minutes 0 to 54 give times 10:00 to 10:54; the e-mail at minute 60 becomes 11:00, and
        // the stranger's at 61 is the newest.
        for (int i = 0; i < 55; i++) store(service, 18, "5551001", "ann " + i, i);
        store(service, 19, "carl@localhost", "mail from carl", 60);
        store(service, 18, "5559999", "from a stranger", 61);
        // The messages were stored after the service started, so its account and conversation data
        // are reloaded before any screen reads them.
        service.reloadAccountData();
        service.reloadConversations();
        Host.settle();
        return service;
    }

    static void contact(String name, String phone, String email) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        // The lookup key is built from the phone number, so each contact gets a distinct one.
        values.put("lookup", "key-" + phone);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 4x4 PNG gives each contact a photo that can be decoded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        values.put("photo", photo.toByteArray());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        // The id from the new contact's URI ties its phone and e-mail data rows to it.
        String id = uri.getLastPathSegment();
        data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        if (email != null) data(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
    }

    static void data(String id, String mime, String value) {
        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        values.put("mimetype", mime);
        values.put("data1", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Stores an incoming message through the service's own storeMessage, as the receivers do. */
    static void store(ServiceNetworkMessaging service, int type, String from, String text, int minute) {
        MessageDataType m = message(type, from, text, minute);
        // When more than one record comes back, the first two go to addKey with the message key;
        // null or a single record registers nothing.
        String[] records = service.storeMessage(m, new Intent(), false);
        if (records != null && records.length > 1) ServiceNetworkMessaging.addKey(m.key, records[0], records[1]);
    }

    static MessageDataType message(int type, String from, String text, int minute) {
        MessageDataType m = new MessageDataType();
        m.type = (byte) type;
        m.account = from;
        m.nickname = from;
        m.text = text;
        // Minutes beyond 59 roll into the hour, so minute 61 gives 11:01.
        m.date = String.format("2024-01-01;%02d:%02d:00", 10 + minute / 60, minute % 60);
        m.receivedAt = m.date;
        m.userAccount = type == 18 ? "phone" : "me@localhost";
        m.status = 4;
        m.direction = 1;
        m.category = 1;
        return m;
    }

    /** Runs the main looper a second ahead (animations), then lets the background tasks settle. */
    static void later() {
        // idleFor moves the paused main looper's clock forward, so delayed posts such as the ends
        // of animations run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
    }

    static void click(ListView list, int row) {
        // The row view is made fresh from the adapter because the list may not be laid out yet.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    /** The main screen with the new-message picker opened by its button. */
    static MessageList picker() {
        world();
        MessageList main = Host.launch(MessageList.class);
        main.findViewById(R.id.imbNewMessage).performClick();
        later();
        return main;
    }

    @Test
    public void listsConversationsNewestFirst() {
        world();
        MessageList main = Host.launch(MessageList.class);
        ListView list = main.findViewById(R.id.lsvConversations);
        // Three conversations: the stranger's number, the e-mail from carl, and Ann's 55 messages
        // grouped under her contact name.
        assertEquals(3, list.getAdapter().getCount());
        // Newest first: the stranger at minute 61, carl at 60, then Ann's last message at 54; the
        // e-mail row shows the lite text instead of its message, and the unknown sender shows the
        // raw number.
        String[] rows = { "5559999|[1]|from a stranger", "carl@localhost|[1]|" + main.getString(R.string.APP_LITE_TEXT), "Ann Lee|[55]|ann 54" };
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], text(row, R.id.txtContactName) + "|" + text(row, R.id.txtMessageNumber) + "|" + text(row, R.id.txtMessageText));
        }
    }

    /** A group conversation is titled by the network of its last message and its number of recipients. */
    @Test
    public void groupConversationIsTitledByItsNetwork() {
        ServiceNetworkMessaging service = world();
        SQLiteDatabase db = new MessagesDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A conversation with two recipients, type 7 for its last message, and a nickname that
        // holds a comma and a quote.
        db.execSQL("INSERT INTO conversations_data (account_type, nickname, recipients_number, messages_unread, last_message_id, last_message_date,"
                + " last_message_text, last_message_type, last_message_status) VALUES ('user@localhost', 'a,\"b', 2, 0, 99, '2024-01-01;12:00:00', 'hi', 7, '5')");
        db.close();
        service.reloadConversations();
        Host.settle();
        ListView list = Host.launch(MessageList.class).findViewById(R.id.lsvConversations);
        // The title is built from the network name and the recipient count, not from the
        // nicknames.
        assertEquals("Group JABBER [2] ", text(list.getAdapter().getView(0, null, list), R.id.txtContactName));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void pickerListsContactsSearchesAndOpensOne() {
        MessageList main = picker();
        assertTrue(main.newMessageFragment.isVisible());
        ListView list = main.findViewById(R.id.lsvContactsList);
        assertEquals(2, list.getAdapter().getCount());
        // Searching for bob leaves only Bob Roe in the list.
        main.newMessageFragment.getSearchEdit().setText("bob");
        Host.settle();
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Bob Roe", intent.getStringArrayExtra("com.lannera.recipientsname")[0]);
    }

    @Test
    public void multipleChoiceOpensOneConversationForAll() {
        MessageList main = picker();
        ListView list = main.findViewById(R.id.lsvContactsList);
        ((RadioButton) main.findViewById(R.id.radMultiContact)).setChecked(true);
        // With the multi-contact radio checked, tapping rows adds them to a selection counted by
        // the write-message counter.
        click(list, 0);
        click(list, 1);
        assertEquals("2", main.getWriteMessageCounter().getText().toString());
        main.getWriteMessageLayout().performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("com.lannera.recipientsnumber", 0));
    }

    @Test
    public void indexLetterScrollsToItsSection() {
        MessageList main = picker();
        View index = main.newMessageFragment.ui.indexLayout;
        TextView b = main.newMessageFragment.ui.indexLetters[2];
        // The touch lands one pixel inside the third index letter, and the list must then select
        // position 1.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, b.getTop() + 1, 0));
        ListView list = main.findViewById(R.id.lsvContactsList);
        assertEquals(1, list.getSelectedItemPosition());
    }

    @Test
    public void onlineFriendsButtonListsTheFriendAndOpensTheChat() {
        // Registers two MSN users who list each other and logs bob in before the service starts.
        net.sf.jml.MsnMessenger.register("me@msn.test", "pw");
        net.sf.jml.MsnMessenger.register("bob@msn.test", "pw2");
        net.sf.jml.MsnMessenger.addContact("me@msn.test", "bob@msn.test");
        net.sf.jml.MsnMessenger.addContact("bob@msn.test", "me@msn.test");
        net.sf.jml.impl.MsnMessengerFactory.createMsnMessenger("bob@msn.test", "pw2").login();
        ServiceNetworkMessaging service = world();
        // Adds the MSN account as type 1 through the accounts screen, then logs it in with its
        // password.
        Host.launch(UserProfileManagerActivity.class).insertAccountType("me@msn.test", 1);
        service.loginAccount(1, "pw");
        // Waits until the service's friend list holds exactly one friend, bob.
        MsnTest.until(() -> service.allFriends != null && service.allFriends.size() == 1);
        MessageList main = Host.launch(MessageList.class);
        main.findViewById(R.id.imbOnlineFriends).performClick();
        later();
        ListView list = main.findViewById(R.id.lsvContactsList);
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        // The started intent carries the chosen friend as an AccountType in recipientsaccounts0.
        AccountType to = (AccountType) shadowOf(main).getNextStartedActivity().getParcelableArrayExtra("com.lannera.recipientsaccounts0")[0];
        assertEquals("bob@msn.test 1", to.name + " " + to.type);
    }

    @Test
    public void typedNumberOrAddressOpensAConversation() {
        MessageList main = picker();
        main.newMessageFragment.getSearchEdit().setText("5557777");
        Host.settle();
        // A typed number that matches no contact shows the write layout; a number maps to type 18
        // and an address to type 19.
        assertEquals(View.VISIBLE, main.getWriteMessageLayout().getVisibility());
        main.getWriteMessageLayout().performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AccountType to = (AccountType) intent.getParcelableArrayExtra("com.lannera.recipientsaccounts0")[0];
        assertEquals("5557777 18", to.name + " " + to.type);
        main.newMessageFragment.getSearchEdit().setText("dan@localhost");
        Host.settle();
        main.getWriteMessageLayout().performClick();
        to = (AccountType) shadowOf(main).getNextStartedActivity().getParcelableArrayExtra("com.lannera.recipientsaccounts0")[0];
        assertEquals("dan@localhost 19", to.name + " " + to.type);
    }

    /** With the service gone (its connection lost), the settings' return and a typed number's send button do nothing. */
    @Test
    public void lostServiceLeavesSettingsReturnAndSendAlone() {
        MessageList main = picker();
        main.newMessageFragment.getSearchEdit().setText("5557777");
        Host.settle();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The service is dropped after the settings screen was started, so neither its result nor
        // the send click starts anything.
        main.serviceConnection.onServiceDisconnected(null);
        shadowOf(main).receiveResult(settings, 1, null);
        main.getWriteMessageLayout().performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharedTextGoesToTheChosenConversation() {
        world();
        // A text share opens the picker first, and the chosen conversation's compose box receives
        // the text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        MessageList main = Robolectric.buildActivity(MessageList.class, share).setup().get();
        Host.settle();
        assertTrue(main.newMessageFragment.isVisible());
        click((ListView) main.findViewById(R.id.lsvContactsList), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ContactConversationActivity screen = Robolectric.buildActivity(ContactConversationActivity.class, intent).setup().get();
        Host.settle();
        assertEquals("look at this", text(screen.getWindow().getDecorView(), R.id.edtMessageNewText));
    }

    @Test
    public void sharedStreamIsAttachedInTheChosenConversation() throws Exception {
        world();
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.txt");
        // FileWriter encodes each of the 2048 zero chars as one UTF-8 byte, giving 2048 bytes,
        // which shows as 2.0 KB.
        try (java.io.FileWriter out = new java.io.FileWriter(file)) { out.write(new char[2048]); }
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        MessageList main = Robolectric.buildActivity(MessageList.class, share).setup().get();
        Host.settle();
        click((ListView) main.findViewById(R.id.lsvContactsList), 0);
        ContactConversationActivity screen = ConversationScreenTest.start(shadowOf(main).getNextStartedActivity());
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(R.id.llaMessageNewAddedMedia)).getChildCount());
        assertEquals("2.0 KB", ConversationScreenTest.text(screen, R.id.txtMessageCharCounter));
    }

    @Test
    public void optionsMenuOpensSettingsAboutAndTogglesTips() {
        world();
        MessageList main = Host.launch(MessageList.class);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivityV11.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the tips item can
        // be passed to onOptionsItemSelected.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_tips));
        // Selecting the tips item stores false for pref_key_show_tips.
        assertFalse(main.getSharedPreferences("general_preferences", 0).getBoolean("pref_key_show_tips", true));
        shadowOf(main).clickMenuItem(R.id.menu_info_app);
        Intent about = shadowOf(main).getNextStartedActivity();
        InfoAppActivity info = Robolectric.buildActivity(InfoAppActivity.class, about).setup().get();
        info.findViewById(R.id.btnInfoLicenseOpenSource).performClick();
        Host.settle();
        assertTrue(((LicenseDialogFragment) info.getSupportFragmentManager().findFragmentByTag("LICENSE_DIALOG")).getDialog().isShowing());
    }

    @Test
    public void popupMenuReloadsAndTurnsTipsOn() {
        ServiceNetworkMessaging service = world();
        // Tips are turned off first, so the unchecked item and the switch back on can both be
        // seen.
        service.setShowTips(false);
        MessageList main = Host.launch(MessageList.class);
        main.findViewById(R.id.imbConversationsMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 3 of the popup is expected to be the tips entry, unchecked at this point.
        assertFalse(popup.getMenu().getItem(3).isChecked());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_tips));
        assertTrue(main.getSharedPreferences("general_preferences", 0).getBoolean("pref_key_show_tips", false));
        // A message from Bob's number arrives after the screen opened, and the reload item adds
        // his conversation, making four.
        store(service, 18, "5551002", "bob writes", 62);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_reload_contacts));
        Host.settle();
        assertEquals(4, ((ListView) main.findViewById(R.id.lsvConversations)).getAdapter().getCount());
    }
}
