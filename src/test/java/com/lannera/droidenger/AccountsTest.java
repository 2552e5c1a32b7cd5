/*
 * Robolectric tests that use the accounts screen through its views and dialogs, as a user would,
 * and check both the screen and the service's account list. Each test registers a new MSN address
 * in setUp. Helpers open the screen from the main screen's header, add accounts through the add
 * dialog, answer the connect dialog and wait for the service's reply. Host.settle follows every
 * action before anything is checked. Tests that need a new service destroy Host.service and set it
 * to null, so the next open() reads the database again.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.lannera.droidengerlite.R;
import java.time.Duration;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnUserStatus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The accounts screen: its rows, the add dialog, connect, presence, status text, nickname, delete, settings, import. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Static so it keeps counting across tests; JUnit makes a new instance of this class for every
     * test.
     */
    static int run;
    /** An MSN address registered on the MSN stand-in with password "pw", new for each test. */
    String msn;

    @Before
    public void setUp() throws Exception {
        msn = "acct" + ++run + "@hotmail.com";
        MsnMessenger.register(msn, "pw");
    }

    /** Opens the accounts screen as the main screen does: a tap on the conversation list's header. */
    static UserProfileManagerActivity open() {
        MessageList main = Host.launch(MessageList.class);
        main.findViewById(R.id.rlaConversationsHeader).performClick();
        // Under Robolectric the header tap only records the intent. The screen is built from that
        // intent, so it gets the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume before it is used.
        UserProfileManagerActivity screen = Robolectric.buildActivity(UserProfileManagerActivity.class, intent).setup().get();
        Host.settle();
        return screen;
    }

    /** Lets the screen's half-second delayed operations (add, delete, import) run. */
    static void later() {
        Host.settle();
        // idleFor moves the main looper's clock past the screen's half-second delays and runs what
        // falls due. The settles before and after catch work posted around it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
    }

    /** Runs the main looper until the service's answer has closed the progress dialog of this tag (background tasks may be slow). */
    static void answered(UserProfileManagerActivity screen, String tag) {
        Host.settle();
        // At most 20 extra settles. If the dialog is still there afterwards the loop just ends,
        // and the test's own checks report it.
        for (int i = 0; i < 20 && screen.getSupportFragmentManager().findFragmentByTag(tag) != null; i++) Host.settle();
    }

    static AlertDialog dialog(UserProfileManagerActivity screen, String tag) {
        // The casts expect the fragment to exist; a missing tag throws NullPointerException here.
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Opens the add dialog and taps the row of an account type (1 phone ... 6 e-mail). */
    static AddAccountDialogFragment addDialog(UserProfileManagerActivity screen, int typeRow) {
        screen.findViewById(R.id.rlaAddAccountButtonLayout).performClick();
        Host.settle();
        AddAccountDialogFragment dialog = (AddAccountDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ADD_ACCOUNT_DIALOG");
        // Row ids are looked up by name, rlaAddAccount1 to rlaAddAccount6, so the helper can take
        // a number.
        dialog.getDialog().findViewById(screen.getResources().getIdentifier("rlaAddAccount" + typeRow, "id", screen.getPackageName())).performClick();
        return dialog;
    }

    /** Adds an account through the add dialog: the type's row, the address, OK. */
    static void add(UserProfileManagerActivity screen, int typeRow, String address) {
        AddAccountDialogFragment dialog = addDialog(screen, typeRow);
        // Typed straight into the dialog's field. Whether OK is enabled depends on this text, as
        // addDialogRules checks.
        dialog.accountInput.setText(address);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
    }

    /** The view of the given id in account row i (0 to 9). */
    static View row(UserProfileManagerActivity screen, int i, int id) {
        // The row views are userProfileAccount1 to userProfileAccount10, so i is shifted by one;
        // id 0 returns the row itself.
        View row = screen.findViewById(screen.getResources().getIdentifier("userProfileAccount" + (i + 1), "id", screen.getPackageName()));
        return id == 0 ? row : row.findViewById(id);
    }

    static CharSequence text(UserProfileManagerActivity screen, int i, int id) {
        return ((TextView) row(screen, i, id)).getText();
    }

    /** Ticks the connect switch of row i and answers the password dialog. */
    static void connect(UserProfileManagerActivity screen, int i, String password) {
        row(screen, i, R.id.swcUserProfileAccountConnection).performClick();
        Host.settle();
        ConnectAccountDialog dialog = (ConnectAccountDialog) screen.getSupportFragmentManager().findFragmentByTag("CONNECT_ACCOUNT_DIALOG");
        dialog.passwordEdit.setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the service's answer, whether the login worked or not.
        answered(screen, "CONNECT_PROGRESS_DIALOG");
    }

    /** The screen with this test's MSN account added and connected in row 0. */
    UserProfileManagerActivity connected() {
        UserProfileManagerActivity screen = open();
        add(screen, 5, msn);
        connect(screen, 0, "pw");
        return screen;
    }

    /** The account as another MSN user who lists it sees it. */
    MsnContact seen() throws InterruptedException {
        // The friend's address uses the same run number, so it is new for each test as well.
        String friend = "friend" + run + "@hotmail.com";
        MsnMessenger.register(friend, "pw");
        MsnMessenger.addContact(friend, msn);
        MsnMessenger messenger = new MsnMessenger(friend, "pw");
        messenger.login();
        // Polls up to 100 times at 20 ms, about two seconds, for the contact list to arrive. The
        // first contact is then the account under test, the only one added.
        for (int i = 0; i < 100 && messenger.getContactList().getContacts().length == 0; i++) Thread.sleep(20);
        return messenger.getContactList().getContacts()[0];
    }

    @Test
    public void screenShowsTheStoredAccountsInItsRows() {
        UserProfileManagerActivity screen = open();
        // The phone account is added second but shows in row 0, since phone accounts lead the
        // list.
        add(screen, 4, "jack@localhost");
        add(screen, 1, "5551234");
        // A new service reads the accounts back from the database
        Host.service.destroy();
        Host.service = null;
        screen = open();
        assertEquals(2, screen.service.userCount);
        assertEquals("5551234", text(screen, 0, R.id.txtUserProfileAccountName).toString());
        assertEquals(screen.getString(R.string.CODE_ACCOUNT_PHONE_NICKNAME), text(screen, 0, R.id.txtUserProfileAccountNick).toString());
        // Phone rows have no connect switch and no friends button; INVISIBLE keeps their space in
        // the row.
        assertEquals(View.INVISIBLE, row(screen, 0, R.id.swcUserProfileAccountConnection).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0, R.id.btnUserProfileAccountFriendlist).getVisibility());
        assertEquals("jack", text(screen, 1, R.id.txtUserProfileAccountNick).toString());
        assertEquals("jack@localhost", text(screen, 1, R.id.txtUserProfileAccountName).toString());
        assertEquals(screen.getString(R.string.IM_STATUSTEXT_DISPLAYED_DEFAULT), text(screen, 1, R.id.txtUserProfileAccountStatus).toString());
        assertEquals(View.VISIBLE, row(screen, 1, R.id.swcUserProfileAccountConnection).getVisibility());
        // The status button stays hidden while the account is offline.
        assertEquals(View.INVISIBLE, row(screen, 1, R.id.imbUserProfileAccountStatus).getVisibility());
        // The third row is unused; assertNotEquals accepts GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, row(screen, 2, 0).getVisibility());
        // The friends button opens the friends screen on this account, titled with its nickname
        row(screen, 1, R.id.btnUserProfileAccountFriendlist).performClick();
        Intent friends = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactsAccountActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(1, friends.getIntExtra("ACCOUNTS_TO_SHOW", 0));
        assertEquals("jack@localhost", friends.getStringExtra("ACCOUNT_NAME_0"));
        assertEquals("jack", friends.getStringExtra("ACCOUNT_NICK_0"));
    }

    @Test
    public void addsAnAccountOfEachType() {
        UserProfileManagerActivity screen = open();
        // Indexed by type row minus one: phone, Google, Facebook, the localhost address, MSN,
        // e-mail.
        String[] addresses = { "5551234", "gina@gmail.com", "fred@chat.facebook.com", "jack@localhost", msn, "eve@localhost" };
        for (int typeRow = 1; typeRow <= 6; typeRow++) add(screen, typeRow, addresses[typeRow - 1]);
        // The latest toast comes from the last add, the e-mail account.
        assertEquals(screen.getString(R.string.TOAST_NEED_SET_EMAIL_ACCOUNT), ShadowToast.getTextOfLatestToast());
        // The phone leads, the e-mail account ends the list, each new IM account goes right after the phone
        byte[] types = { 18, 1, 7, 9, 5, 19 };
        String[] names = { "5551234", msn, "jack@localhost", "fred@chat.facebook.com", "gina@gmail.com", "eve@localhost" };
        assertEquals(6, screen.service.userCount);
        for (int i = 0; i < 6; i++) {
            AccountType account = (AccountType) screen.service.accounts.get(i);
            assertEquals(types[i], account.type);
            assertEquals(names[i], text(screen, i, R.id.txtUserProfileAccountName).toString());
            assertEquals(View.VISIBLE, row(screen, i, 0).getVisibility());
            // Each account gets its own preferences file, named type_name_preferences.xml, in
            // shared_prefs.
            assertTrue(new java.io.File(screen.getApplicationInfo().dataDir, "shared_prefs/" + types[i] + "_" + names[i] + "_preferences.xml").exists());
        }
        // The Google account's nickname is the part of its address before the @, like "jack" in
        // the first test.
        assertEquals("gina", text(screen, 4, R.id.txtUserProfileAccountNick).toString());
    }

    @Test
    public void addDialogRules() {
        UserProfileManagerActivity screen = open();
        AddAccountDialogFragment dialog = addDialog(screen, 4);
        Button ok = ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // An address with a space inside disables OK; a trailing space is accepted.
        dialog.accountInput.setText("ja ck@localhost");
        assertFalse(ok.isEnabled());
        dialog.accountInput.setText("jack@localhost ");
        assertTrue(ok.isEnabled());
        // Switching to the phone row changes the type to 18 and the rule, so a dash now disables
        // OK.
        dialog.getDialog().findViewById(R.id.rlaAddAccount1).performClick();
        assertEquals(18, dialog.selectedType);
        dialog.accountInput.setText("555-1234");
        assertFalse(ok.isEnabled());
        dialog.accountInput.setText("5551234");
        assertTrue(ok.isEnabled());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(0, screen.service.userCount);

        add(screen, 1, "5551234");
        // A second phone account is refused, so the count stays at one.
        add(screen, 1, "5554321");
        assertEquals(screen.getString(R.string.TOAST_ERROR_USER_PROFILES_PHONE_EXCEEDED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.service.userCount);
        // Nine IM accounts plus the phone make ten, the limit; the eleventh is refused with its
        // own toast.
        for (int i = 1; i < 10; i++) add(screen, 4, "j" + i + "@localhost");
        assertEquals(10, screen.service.userCount);
        add(screen, 4, "j10@localhost");
        assertEquals(screen.getString(R.string.TOAST_ERROR_USER_PROFILES_MAX_EXCEEDED), ShadowToast.getTextOfLatestToast());
        assertEquals(10, screen.service.userCount);
    }

    @Test
    public void connectAsksThePasswordAndDisconnects() {
        UserProfileManagerActivity screen = open();
        add(screen, 5, msn);
        CompoundButton connect = (CompoundButton) row(screen, 0, R.id.swcUserProfileAccountConnection);
        // Cancel leaves the account offline with its switch off
        connect.performClick();
        Host.settle();
        dialog(screen, "CONNECT_ACCOUNT_DIALOG").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertFalse(connect.isChecked());
        assertTrue(connect.isEnabled());

        connect(screen, 0, "pw");
        AccountType account = (AccountType) screen.service.accounts.get(0);
        // A successful connect leaves the switch ticked and enabled again, with the status button
        // shown and the progress dialog gone.
        assertEquals(5, account.status);
        assertTrue(connect.isChecked());
        assertTrue(connect.isEnabled());
        assertEquals(View.VISIBLE, row(screen, 0, R.id.imbUserProfileAccountStatus).getVisibility());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("CONNECT_PROGRESS_DIALOG"));

        // A second tap on the ticked switch disconnects without asking a password, through
        // DISCONNECT_DIALOG.
        connect.performClick();
        answered(screen, "DISCONNECT_DIALOG");
        assertEquals(0, account.status);
        assertFalse(connect.isChecked());
        assertTrue(connect.isEnabled());
        assertEquals(View.INVISIBLE, row(screen, 0, R.id.imbUserProfileAccountStatus).getVisibility());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DISCONNECT_DIALOG"));
    }

    @Test
    public void wrongPasswordGivesTheAuthenticationToast() {
        UserProfileManagerActivity screen = open();
        add(screen, 5, msn);
        // The failed login still closes the progress dialog; the switch is then unticked and
        // enabled again.
        connect(screen, 0, "wrong");
        assertEquals(screen.getString(R.string.TOAST_ERROR_CONNECTING_AUTHENTICATION), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((AccountType) screen.service.accounts.get(0)).status);
        CompoundButton connect = (CompoundButton) row(screen, 0, R.id.swcUserProfileAccountConnection);
        assertFalse(connect.isChecked());
        assertTrue(connect.isEnabled());
    }

    @Test
    public void presenceGoesToTheNetwork() throws Exception {
        UserProfileManagerActivity screen = connected();
        row(screen, 0, R.id.imbUserProfileAccountStatus).performClick();
        Host.settle();
        AlertDialog dialog = dialog(screen, "CHANGE_STATUS_ACCOUNT_DIALOG");
        // MSN offers hidden, away, busy and online; busy is 4
        ((Spinner) dialog.findViewById(R.id.spnChangeStatus)).setSelection(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answered(screen, "STATUS_PROGRESS_DIALOG");
        assertEquals(4, ((AccountType) screen.service.accounts.get(0)).status);
        // seen() logs in as another user, so the status is checked as the network publishes it.
        assertEquals(MsnUserStatus.BUSY, seen().getStatus());
    }

    @Test
    public void statusTextGoesToTheNetwork() throws Exception {
        UserProfileManagerActivity screen = connected();
        row(screen, 0, R.id.txtUserProfileAccountStatus).performClick();
        Host.settle();
        AlertDialog dialog = dialog(screen, "CHANGE_STATUSTEXT_ACCOUNT_DIALOG");
        ((TextView) dialog.findViewById(R.id.edtStatusText)).setText("At lunch");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answered(screen, "STATUSTEXT_PROGRESS_DIALOG");
        assertEquals("At lunch", text(screen, 0, R.id.txtUserProfileAccountStatus).toString());
        assertEquals("At lunch", seen().getPersonalMessage());
    }

    @Test
    public void nicknameGoesToTheNetwork() throws Exception {
        UserProfileManagerActivity screen = connected();
        row(screen, 0, R.id.txtUserProfileAccountNick).performClick();
        Host.settle();
        AlertDialog dialog = dialog(screen, "CHANGE_NAME_ACCOUNT_DIALOG");
        ((TextView) dialog.findViewById(R.id.edtStatusText)).setText("Dora D");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answered(screen, "NAME_PROGRESS_DIALOG");
        assertEquals("Dora D", text(screen, 0, R.id.txtUserProfileAccountNick).toString());
        assertEquals("Dora D", seen().getDisplayName());
    }

    /** With the account's stored row gone, each change's failed save is told by a toast, made on the main thread. */
    @Test
    public void failedSavesAreToldByAToast() {
        UserProfileManagerActivity screen = connected();
        AccountDatabaseHelper helper = new AccountDatabaseHelper(screen);
        // Removes the rows the saves would update, while the service's in-memory account stays
        // connected.
        helper.getWritableDatabase().delete("user_profile_account", null, null);
        helper.close();
        String[][] changes = { { "imbUserProfileAccountStatus", "CHANGE_STATUS_ACCOUNT_DIALOG", "STATUS_PROGRESS_DIALOG" },
                { "txtUserProfileAccountStatus", "CHANGE_STATUSTEXT_ACCOUNT_DIALOG", "STATUSTEXT_PROGRESS_DIALOG" },
                { "txtUserProfileAccountNick", "CHANGE_NAME_ACCOUNT_DIALOG", "NAME_PROGRESS_DIALOG" } };
        for (String[] change : changes) {
            // Reset, so each change is judged by its own toast and not the one before.
            ShadowToast.reset();
            row(screen, 0, screen.getResources().getIdentifier(change[0], "id", screen.getPackageName())).performClick();
            Host.settle();
            AlertDialog dialog = dialog(screen, change[1]);
            // The status change has a spinner and the two text changes have a text field; the
            // dialog's content decides which one is set.
            if (dialog.findViewById(R.id.edtStatusText) != null) ((TextView) dialog.findViewById(R.id.edtStatusText)).setText("Changed");
            else ((Spinner) dialog.findViewById(R.id.spnChangeStatus)).setSelection(2);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            answered(screen, change[2]);
            // change[0] is the assertion message, naming the control whose save was checked.
            assertEquals(change[0], screen.getString(R.string.TOAST_ERROR_UPDATING_USER_PROFILE), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deleteIsRefusedWhileConnected() {
        UserProfileManagerActivity screen = connected();
        row(screen, 0, R.id.btnUserProfileAccountDelete).performClick();
        Host.settle();
        assertEquals(screen.getString(R.string.TOAST_NO_DELETE_ACCOUNT_NOW), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DELETE_ACCOUNT_DIALOG"));

        // After a disconnect, delete is allowed and asks for confirmation in its dialog.
        row(screen, 0, R.id.swcUserProfileAccountConnection).performClick();
        answered(screen, "DISCONNECT_DIALOG");
        row(screen, 0, R.id.btnUserProfileAccountDelete).performClick();
        Host.settle();
        dialog(screen, "DELETE_ACCOUNT_DIALOG").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        assertEquals(0, screen.service.userCount);
        assertNotEquals(View.VISIBLE, row(screen, 0, 0).getVisibility());
        // A new service confirms that the delete reached the database.
        Host.service.destroy();
        Host.service = null;
        assertEquals(0, open().service.userCount);
    }

    /**
     * Preference rows are list adapter items; performItemClick at the matching position sends a
     * tap to that preference.
     */
    static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void accountSettingsAreReadBackOnReturn() {
        UserProfileManagerActivity screen = open();
        add(screen, 6, "eve@localhost");
        row(screen, 0, R.id.imbUserProfileAccountSettings).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsAccountActivityV11.class, intent).setup().get();
        // The fragment is found in android.R.id.content, where the settings activity placed it.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("pref_key_server_out_host")).setText("localhost");
        ((EditTextPreference) fragment.findPreference("pref_key_server_out_port")).setText("2525");
        ((CheckBoxPreference) fragment.findPreference("pref_key_play_notification")).setChecked(false);
        ((ListPreference) fragment.findPreference("pref_key_vibration")).setValueIndex(1);
        // The list preference's summary follows the chosen entry.
        assertEquals(settings.getResources().getStringArray(R.array.pref_vibration_entries)[1], fragment.findPreference("pref_key_vibration").getSummary());
        // The sound comes back from the ringtone picker
        clickPreference(fragment, "pref_key_sound");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI));
        settings.finish();
        // Result 1, since preferences were changed; the activity started with 0.
        assertEquals(1, shadowOf(settings).getResultCode());

        // Passes the result back to the accounts screen, which then reads the account's
        // preferences again.
        shadowOf(screen).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        AccountTypeUser account = (AccountTypeUser) screen.service.accounts.get(0);
        // The outgoing host and port preferences end up as mail.smtps properties of the account.
        assertEquals("localhost", account.mailSettings.properties.getProperty("mail.smtps.host"));
        assertEquals("2525", account.mailSettings.properties.getProperty("mail.smtps.port"));
        // Notification settings are kept in service.accountSettings at the account's index.
        ConversationState notification = (ConversationState) screen.service.accountSettings.get(0);
        assertFalse(notification.playNotification);
        assertEquals(1, notification.vibrateMode);
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, notification.soundUri);
    }

    @Test
    public void importsTheDeviceAccounts() {
        UserProfileManagerActivity screen = open();
        AccountManager manager = AccountManager.get(screen);
        shadowOf(manager).addAccount(new Account("gus@gmail.com", "com.google"));
        shadowOf(manager).addAccount(new Account("hal@hotmail.com", "com.msn.android"));
        // An account of an unknown type, which the import leaves out.
        shadowOf(manager).addAccount(new Account("ivy", "com.example"));
        for (int twice = 0; twice < 2; twice++) {
            screen.findViewById(R.id.btnImportAccounts).performClick();
            Host.settle();
            dialog(screen, "IMPORT_ACCOUNTS_DIALOG").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            later();
        }
        // A phone account, the Google account as Google Talk and as e-mail, the MSN account; nothing twice
        String[] rows = { "18 " + screen.getString(R.string.CODE_ACCOUNT_PHONE_NAME), "1 hal@hotmail.com", "5 gus@gmail.com", "19 gus@gmail.com" };
        assertEquals(rows.length, screen.service.userCount);
        for (int i = 0; i < rows.length; i++) {
            AccountType account = (AccountType) screen.service.accounts.get(i);
            assertEquals(rows[i], account.type + " " + account.name);
            assertEquals(account.name, text(screen, i, R.id.txtUserProfileAccountName).toString());
        }
    }

    @Test
    public void avatarButton() {
        UserProfileManagerActivity screen = open();
        add(screen, 5, msn);
        View avatar = row(screen, 0, R.id.imbUserProfileAccountImage);
        // The rows keep the avatar button disabled; its listener refuses while offline
        assertFalse(avatar.isEnabled());
        // performClick runs the listener even on a disabled view, so the offline refusal can still
        // be seen.
        avatar.performClick();
        assertEquals(screen.getString(R.string.TOAST_NO_LOAD_IMAGE_NOW), ShadowToast.getTextOfLatestToast());
        connect(screen, 0, "pw");
        avatar.performClick();
        assertEquals("LOAD IMAGE", ShadowToast.getTextOfLatestToast());
    }
}
