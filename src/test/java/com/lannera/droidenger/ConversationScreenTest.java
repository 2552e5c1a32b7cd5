/*
 * Robolectric tests drive the conversation screen the way a user reaches it: most open the main
 * list, click a conversation row and build ContactConversationActivity from the intent that click
 * recorded, while others start it straight from smsto or mailto intents. Assertions read the
 * screen's views, its public fields (contactNames, accountGroups, recipientAccountIndex) and the
 * row count of messages_data in the service's database. Small static helpers open the screen,
 * count its message views and stored rows, and pick spinner rows or context-menu items, so each
 * test holds only its action and its expectation. Host.settle follows every action before anything
 * is checked.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.lannera.droidengerlite.R;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conversation screen: history, accounts, lite gate, attachments, context menu, live updates. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    /** Taps the conversation list's row and starts the conversation screen with the intent that the tap gave. */
    static ContactConversationActivity open(int row) {
        // world() must run before the list is launched, since the counts these tests expect, such
        // as 20 shown messages for row 2, come from the state it sets up.
        MainScreenTest.world();
        MessageList main = Host.launch(MessageList.class);
        MainScreenTest.click((ListView) main.findViewById(R.id.lsvConversations), row);
        // The click only records the intent in the main screen's shadow; the conversation screen
        // is built from that recorded intent, so it gets exactly the extras the list put in.
        return start(shadowOf(main).getNextStartedActivity());
    }

    static ContactConversationActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the screen has laid out
        // its views and read its intent before Host.settle runs.
        ContactConversationActivity screen = Robolectric.buildActivity(ContactConversationActivity.class, intent).setup().get();
        Host.settle();
        return screen;
    }

    static String text(ContactConversationActivity screen, int id) {
        return MainScreenTest.text(screen.getWindow().getDecorView(), id);
    }

    /** The message views: the list less the load-older button and the composer. */
    static int shown(ContactConversationActivity screen) {
        // The messages group holds the load-older button, one view per message and the composer,
        // so 20 messages give 22 children and a result of 20.
        return ((ViewGroup) screen.findViewById(R.id.llaMessages)).getChildCount() - 2;
    }

    static long stored() {
        // Counts every row of messages_data across all conversations, so tests compare it before
        // and after an action rather than against a fixed number.
        return DatabaseUtils.queryNumEntries(ServiceNetworkMessaging.messageDatabase.getReadableDatabase(), "messages_data");
    }

    /** Chooses a spinner row as Android reports it after the layout: with the spinner's shown view. */
    static void choose(ContactConversationActivity screen, int spinner, int row) {
        Spinner view = screen.findViewById(spinner);
        // The listener is called directly with the spinner's current shown view, and the row index
        // is passed as both position and id.
        view.getOnItemSelectedListener().onItemSelected(view, view.getSelectedView(), row, row);
        Host.settle();
    }

    @Test
    public void showsLastTwentyThenThirtyOlder() {
        ContactConversationActivity screen = open(2);
        assertEquals(20, shown(screen));
        // One tap loads thirty older messages, so the count goes from 20 to 50; the conversation
        // in row 2 therefore holds at least 50 messages.
        screen.findViewById(R.id.imbLoadPreviousMessage).performClick();
        Host.settle();
        assertEquals(50, shown(screen));
    }

    @Test
    public void smstoLinkOpensTheContactsConversation() {
        MainScreenTest.world();
        // The dashed number "555-1001" still finds the same conversation with its 20 latest
        // messages.
        ContactConversationActivity screen = start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555-1001")));
        assertEquals(20, shown(screen));
        // A phone-book contact that the list leaves out (hidden) is named as itself
        android.content.ContentValues hidden = new android.content.ContentValues();
        hidden.put("display_name", "Cy Hid");
        hidden.put("in_visible_group", 0);
        // The hidden contact gets a phone data row for 5551003, so the screen can name it from the
        // phone book even though it has in_visible_group 0.
        MainScreenTest.data(Host.contacts().insert(android.provider.ContactsContract.Contacts.CONTENT_URI, hidden).getLastPathSegment(),
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5551003");
        screen = start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551003")));
        assertEquals("Cy Hid", screen.contactNames[0]);
    }

    @Test
    public void mailtoLinkFillsSubjectAndText() {
        MainScreenTest.world();
        // The query's body is percent-encoded, so "See%20you" must come out in the text field as
        // "See you".
        ContactConversationActivity screen = start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ann@localhost?subject=Plans&body=See%20you")));
        // accountGroups[0] holds the first recipient's accounts and recipientAccountIndex[0] the
        // one chosen, so this reads the chosen account's type.
        assertEquals(19, screen.accountGroups[0][screen.recipientAccountIndex[0]].type);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edtMessageNewObject).getVisibility());
        assertEquals("Plans", text(screen, R.id.edtMessageNewObject));
        assertEquals("See you", text(screen, R.id.edtMessageNewText));
    }

    /** The settings' last choice, "last used account", starts a conversation on the account of its last message. */
    @Test
    public void lastUsedAccountSettingStartsOnTheLastMessagesAccount() {
        ServiceNetworkMessaging service = MainScreenTest.world();
        MessageDataType mail = MainScreenTest.message(19, "ann@localhost", "ann by mail", 62);
        // Giving the mail the conversation key of Ann's number puts it into her existing
        // conversation instead of a new one.
        mail.key = "key-5551001";
        service.storeMessage(mail, new Intent(), false);
        String[] criteria = service.getResources().getStringArray(R.array.pref_account_selection_criteria_values);
        // The last value of the criteria array is the "last used account" choice; commit() writes
        // it at once, before reloadConversations reads the settings.
        service.getSharedPreferences("general_preferences", 0).edit().putString("pref_key_account_selection_criteria", criteria[criteria.length - 1]).commit();
        service.reloadConversations();
        MessageList main = Host.launch(MessageList.class);
        // Row 0 is expected to hold Ann Lee's conversation now, as the check on contactNames
        // confirms.
        MainScreenTest.click((ListView) main.findViewById(R.id.lsvConversations), 0);
        ContactConversationActivity screen = start(shadowOf(main).getNextStartedActivity());
        assertEquals("Ann Lee", screen.contactNames[0]);
        assertEquals(19, screen.accountGroups[0][screen.recipientAccountIndex[0]].type);
    }

    @Test
    public void accountChoiceSwitchesCounterAndSubjectAndEmailMeetsTheLiteGate() {
        ContactConversationActivity screen = open(2);
        Spinner to = screen.findViewById(R.id.spnRecipientsAccounts);
        // Three accounts are offered; the subject field stays hidden until row 2 is chosen.
        assertEquals(3, to.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.edtMessageNewObject).getVisibility());
        choose(screen, R.id.spnRecipientsAccounts, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edtMessageNewObject).getVisibility());
        long before = stored();
        screen.viewHolder.messageInput.setText("hello by mail");
        screen.findViewById(R.id.imbMessageNewSend).performClick();
        Host.settle();
        // The lite gate answers the send with the buy dialog, and the unchanged row count proves
        // nothing was stored.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("BUY_APP_DIALOG"));
        assertEquals(before, stored());
    }

    @Test
    public void attachmentShowsOpensAndIsRemovedByLongPress() throws Exception {
        ContactConversationActivity screen = open(2);
        choose(screen, R.id.spnRecipientsAccounts, 2);
        screen.findViewById(R.id.btnMediaFile).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker intent wraps the real request in EXTRA_INTENT, which asks for any type.
        assertEquals("*/*", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        // 2048 zero characters make 2048 bytes, which the counter then shows as "2.0 KB" in place
        // of a character count.
        try (FileWriter out = new FileWriter(file)) { out.write(new char[2048]); }
        // The result reaches the screen as the answer to the recorded picker request and carries
        // the file's Uri.
        shadowOf(screen).receiveResult(picker, 1, new Intent().setData(Uri.fromFile(file)));
        assertEquals("2.0 KB", text(screen, R.id.txtMessageCharCounter));
        ViewGroup row = screen.findViewById(R.id.llaMessageNewAddedMedia);
        row.getChildAt(0).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        // The .txt file is opened with ACTION_VIEW and type text/plain.
        assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
        // A long press on the attachment's view removes it, leaving the row empty.
        row.getChildAt(0).performLongClick();
        Host.settle();
        assertEquals(0, row.getChildCount());
    }

    @Test
    public void pickedImageShowsItsThumbnailAndSize() throws Exception {
        ContactConversationActivity screen = open(2);
        choose(screen, R.id.spnRecipientsAccounts, 2);
        screen.findViewById(R.id.btnMediaImage).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_display_name", "photo.png");
        row.put("mime_type", "image/png");
        row.put("_size", 1024);
        // Inserting into the media store gives the image a Uri and a _data path, but no file
        // exists there yet.
        Uri image = screen.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (android.database.Cursor c = screen.getContentResolver().query(image, new String[] { "_data" }, null, null, null)) {
            c.moveToFirst(); // the picture's file, where the host's media store keeps it
            // The file is created at the stored path so that the screen's lookup of the picked
            // image finds it.
            new File(c.getString(0)).getParentFile().mkdirs();
            new File(c.getString(0)).createNewFile();
        }
        android.graphics.Bitmap thumbnail = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // Every thumbnail request now returns this bitmap, so assertSame can prove the screen
        // shows the very thumbnail it loaded.
        org.robolectric.shadows.ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        shadowOf(screen).receiveResult(picker, 1, new Intent().setData(image));
        // The _size of 1024 bytes is shown as "1.0 KB".
        assertEquals("1.0 KB", text(screen, R.id.txtMessageCharCounter));
        android.widget.ImageView shown = (android.widget.ImageView) ((ViewGroup) screen.findViewById(R.id.llaMessageNewAddedMedia)).getChildAt(0);
        assertSame(thumbnail, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void contextMenuCopiesAndDeletes() {
        ContactConversationActivity screen = open(2);
        ViewGroup messages = screen.findViewById(R.id.llaMessages);
        // The last message is the child before the composer.
        View last = messages.getChildAt(messages.getChildCount() - 2);
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, last, null);
        screen.onContextItemSelected(menu.findItem(R.id.menu_message_copytext));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(ContactConversationActivity.CLIPBOARD_SERVICE);
        // Copy puts the message's text, "ann 54", on the clipboard.
        assertEquals("ann 54", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        long before = stored();
        screen.onContextItemSelected(menu.findItem(R.id.menu_message_delete));
        Host.settle();
        // Delete removes one stored row and one shown view, 20 becoming 19.
        assertEquals(before - 1, stored());
        assertEquals(19, shown(screen));
        // The conversation's last_message_text falls back to the message before the deleted one,
        // "ann 53".
        assertEquals("ann 53", DatabaseUtils.stringForQuery(ServiceNetworkMessaging.messageDatabase.getReadableDatabase(),
                "SELECT last_message_text FROM conversations_data WHERE key = ?", new String[] { "key-5551001" }));
    }

    /** The context menu of a message from an unknown number offers to add it to the contacts. */
    static ContextMenu menuOfLast(ContactConversationActivity screen) {
        ViewGroup messages = screen.findViewById(R.id.llaMessages);
        ContextMenu menu = new ContextMenuBuilder(screen);
        // The view before the composer is the newest message, the one the menu is built for.
        screen.onCreateContextMenu(menu, messages.getChildAt(messages.getChildCount() - 2), null);
        return menu;
    }

    @Test
    public void unknownSenderCanBeAddedToTheContacts() {
        // Row 0 is the conversation with the unknown number 5559999.
        ContactConversationActivity screen = open(0);
        screen.onContextItemSelected(menuOfLast(screen).findItem(R.id.menu_message_addcontact));
        Intent add = shadowOf(screen).getNextStartedActivity();
        // Add-contact starts ACTION_INSERT_OR_EDIT with the number in the "phone" extra.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT + " 5559999", add.getAction() + " " + add.getStringExtra("phone"));
    }

    @Test
    public void resendThroughEmailMeetsTheLiteGate() {
        ContactConversationActivity screen = open(1);
        long before = stored();
        // Resending the last message of row 1's conversation goes through the lite gate, so the
        // buy dialog appears and nothing is stored.
        screen.onContextItemSelected(menuOfLast(screen).findItem(R.id.menu_message_resendselection));
        Host.settle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("BUY_APP_DIALOG"));
        assertEquals(before, stored());
    }

    @Test
    public void groupRecipientWithTwoAccountsIsAskedInADialog() {
        MessageList main = MainScreenTest.picker();
        ListView list = main.findViewById(R.id.lsvContactsList);
        ((android.widget.RadioButton) main.findViewById(R.id.radMultiContact)).setChecked(true);
        MainScreenTest.click(list, 0);
        MainScreenTest.click(list, 1);
        main.getWriteMessageLayout().performClick();
        ContactConversationActivity screen = start(shadowOf(main).getNextStartedActivity());
        // Choosing row 1 for a recipient with two accounts asks which account to use in a dialog
        // instead of picking one.
        choose(screen, R.id.spnRecipientsAccounts, 1);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("SELECT_RECIPIENT_ACCOUNT_DIALOG"));
    }

    @Test
    public void incomingMessageIsAppended() {
        ContactConversationActivity screen = open(2);
        Intent intent = new Intent("ACTIVITY_CONTACT_CONVERSATION").putExtra("what", 5);
        MessageDataType m = MainScreenTest.message(18, "5551001", "ann again", 70);
        // The message is stored with the same intent that is then broadcast, so the screen's
        // receiver finds it and appends one view, 20 becoming 21.
        screen.networkService.storeMessage(m, intent, false);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
        Host.settle();
        assertEquals(21, shown(screen));
    }
}
