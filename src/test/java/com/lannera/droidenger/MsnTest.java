/*
 * Drives an MSN account end to end: a second messenger logs in as bob, and the app's service and
 * screens act for me. The @Before method registers both addresses, makes them list each other, and
 * logs bob in with listeners that record what he receives. It then stores me as an account on the
 * accounts screen. Tests log me in, act on either side and wait with until, which keeps running
 * the main looper until the expected state or message appears. Every check waits through until, so
 * steps happen strictly in order and a timeout fails the test.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import com.lannera.droidengerlite.R;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnFileTransfer;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnObject;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.event.MsnFileTransferListener;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnSwitchboardListener;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnInstantMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MSN accounts through the service and its screens, with a friend's messenger on the net.sf.jml stand-in's network. */
@RunWith(RobolectricTestRunner.class)
public class MsnTest {
    /**
     * Incremented once per test, so each test registers addresses that no earlier test in the same
     * JVM has used.
     */
    static int run;
    /**
     * Bob's display picture; the avatar test compares the downloaded file with these bytes one by
     * one.
     */
    static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    String me, bob;
    /**
     * Bob's own messenger, logged in by network before any test runs.
     */
    MsnMessenger friend;
    /**
     * The most recent switchboard passed to bob's listener; the typing test needs it to send a
     * notice back to me.
     */
    MsnSwitchboard board;
    /**
     * Written by bob's listener callbacks and polled by until, so it is a list whose readers and
     * writers need no locking.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Kept so that a test can destroy the accounts screen before restarting the service.
     */
    org.robolectric.android.controller.ActivityController<UserProfileManagerActivity> shown;
    UserProfileManagerActivity screen;
    /**
     * Taken from the screen by open, so it changes whenever open runs again.
     */
    ServiceNetworkMessaging service;

    /** me and bob list each other; bob is online with a display name, a personal message and a picture; me is an MSN account on the accounts screen. */
    @Before
    public void network() throws Exception {
        me = "me+" + ++run + "@msn.test"; // a "+", which a regular expression would not match
        bob = "bob" + run + "@msn.test";
        MsnMessenger.register(me, "pw");
        MsnMessenger.register(bob, "pw2");
        MsnMessenger.addContact(me, bob);
        MsnMessenger.addContact(bob, me);
        // Bob's initial name and picture are set before login so that they go out with it. The
        // bold tags let the nickname test check that "Bob" is stored without them.
        friend = MsnMessengerFactory.createMsnMessenger(bob, "pw2");
        friend.getOwner().setInitDisplayName("[b]Bob[/b]");
        friend.getOwner().setInitDisplayPicture(MsnObject.getInstance(bob, PICTURE));
        // One proxy stands in for all three listener interfaces, and each callback becomes an
        // entry "methodName detail" in heard, for example "instantMessageReceived see you".
        Object ear = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                MsnMessageListener.class, MsnSwitchboardListener.class, MsnFileTransferListener.class }, (proxy, method, args) -> {
            // When a callback has two or more arguments the second one is used, otherwise the only
            // one.
            Object a = args[args.length > 1 ? 1 : 0];
            if (a instanceof MsnSwitchboard) board = (MsnSwitchboard) a;
            // The detail is a text's content, a typing notice's user or a transfer's state, and it
            // is empty for any other argument.
            heard.add(method.getName() + " " + (a instanceof MsnInstantMessage ? ((MsnInstantMessage) a).getContent()
                    : a instanceof MsnControlMessage ? ((MsnControlMessage) a).getTypingUser()
                    : a instanceof MsnFileTransfer ? ((MsnFileTransfer) a).getState() : ""));
            // The listener methods return nothing, so null serves every call.
            return null;
        });
        friend.addMessageListener((MsnMessageListener) ear);
        friend.addSwitchboardListener((MsnSwitchboardListener) ear);
        friend.addFileTransferListener((MsnFileTransferListener) ear);
        friend.login();
        // The wait covers bob's login and his contact list holding me.
        until(() -> peer(friend, me) != null);
        // Set after login; the friends screen test expects to see this text.
        friend.getOwner().setPersonalMessage("at lunch");
        open();
        // Adds me as an account of type 1, which later tests reach as account index 0.
        screen.insertAccountType(me, 1);
        Host.settle();
    }

    /** Starts the service if it is not running, and the accounts screen. */
    void open() {
        Host.startService();
        shown = Robolectric.buildActivity(UserProfileManagerActivity.class).setup();
        screen = shown.get();
        // Waits until the screen is bound to the service and the service has loaded its accounts.
        until(() -> screen.service != null && screen.service.accounts != null);
        service = screen.service;
    }

    /**
     * Returns null until the address is on that messenger's contact list.
     */
    static MsnContact peer(MsnMessenger messenger, String address) {
        return messenger.getContactList().getContactByEmail(Email.parseStr(address));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) {
        // Polls the condition and runs Host.settle on every pass, for at most 10000 ms. The assert
        // after the loop fails the test if the condition still does not hold.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Host.settle();
        assertTrue(condition.getAsBoolean());
    }

    /** Logs in as the connect dialog does, and waits for bob on the friends list. */
    void login() {
        // Account index 0 with bob's password for me. The tests treat status 5 as signed in and 0
        // as signed out.
        screen.connectAccount(true, 0, "pw");
        until(() -> service.accounts.get(0).status == 5 && service.accounts.get(0).contactMap.containsKey(bob));
    }

    String friendRow(String column) {
        // The column name is joined into the SQL, so only the fixed names used in the tests are
        // passed here.
        return query(ServiceNetworkMessaging.accountDatabase, "SELECT " + column + " FROM im_contacts_accounts WHERE account=? AND user_account=?", bob, me);
    }

    /**
     * stringForQuery throws SQLiteDoneException when no row matches, and this helper returns null
     * in that case. The database is closed on every path.
     */
    static String query(android.database.sqlite.SQLiteOpenHelper helper, String sql, String... args) {
        android.database.sqlite.SQLiteDatabase database = helper.getReadableDatabase();
        try {
            return DatabaseUtils.stringForQuery(database, sql, args);
        } catch (android.database.sqlite.SQLiteDoneException none) {
            return null;
        } finally {
            database.close();
        }
    }

    AccountType friend() {
        // Bob's entry on account 0's friends list, cast to the app's contact type.
        return (AccountType) service.accounts.get(0).contactMap.get(bob);
    }

    /** The friends screen as the accounts screen's friends button opens it. */
    ContactsAccountActivity friends() {
        return Host.friends(screen);
    }

    /** The conversation with bob, as the friends screen opens it. */
    ContactConversationActivity chat() {
        ContactsAccountActivity friends = friends();
        ContactConversationActivity chat = Robolectric.buildActivity(ContactConversationActivity.class,
                friends.buildChatIntent(new AccountType[] { friend() })).setup().get();
        Host.settle();
        return chat;
    }

    /**
     * Searches the view tree depth first for a TextView whose text matches exactly.
     */
    static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void loginChecksThePassword() {
        // With the wrong password the account must stay at status 0 and show the authentication
        // toast. A correct login on the same account must then still work.
        screen.connectAccount(true, 0, "wrong");
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.TOAST_ERROR_CONNECTING_AUTHENTICATION), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.accounts.get(0).status);
        login();
        assertEquals(MsnUserStatus.ONLINE, peer(friend, me).getStatus());
    }

    @Test
    public void contactListBecomesFriendsWhoseNicknamesFollow() {
        login();
        assertEquals("Bob", friendRow("nickname"));
        assertEquals("1", friendRow("type"));
        screen.disconnectAccount(0);
        until(() -> service.accounts.get(0).status == 0);
        friend.getOwner().setDisplayName("Rob]ert[x]");
        shown.destroy();
        // Clearing Host.service makes open start a new service, which has to reload the account
        // from the database.
        Host.service.destroy();
        Host.service = null;
        open();
        until(() -> service.userCount == 1);
        login();
        // The trailing "[x]" is dropped from "Rob]ert[x]" and the lone "]" is kept, giving
        // "Rob]ert".
        until(() -> "Rob]ert".equals(friendRow("nickname")));
        // After the second login there must still be one friend row, with no duplicate for bob.
        assertEquals("1", query(ServiceNetworkMessaging.accountDatabase, "SELECT COUNT(*) FROM im_contacts_accounts WHERE user_account=?", me));
    }

    @Test
    public void friendsScreenShowsStatusAndPersonalMessage() {
        login();
        ContactsAccountActivity friends = friends();
        AccountType item = friend();
        assertEquals(5, item.status);
        assertEquals("at lunch", item.statusMessage);
        View status = friends.findViewById(R.id.imgContactSingleStatus);
        // assertSame requires the status icon to be the very bitmap held in statusIcons[5].
        assertSame(ServiceNetworkMessaging.statusIcons[5], ((BitmapDrawable) ((ImageView) status).getDrawable()).getBitmap());
    }

    @Test
    public void incomingTextIsStoredNotifiedAndShown() {
        login();
        ContactConversationActivity chat = chat();
        friend.sendText(Email.parseStr(me), "hi there");
        // Waits until a text view showing that string appears in the conversation window. The text
        // must then be stored under bob, and a notification must have been posted.
        until(() -> shows(chat.getWindow().getDecorView(), chat.getString(R.string.APP_LITE_TEXT)));
        assertEquals("hi there", query(ServiceNetworkMessaging.messageDatabase, "SELECT message_text FROM messages_data WHERE account=? AND user_account=?", bob, me));
        assertFalse(shadowOf((android.app.NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void sentTextReachesTheContact() {
        login();
        // Built by hand: type 1, sent from me (userAccount) to bob (account).
        MessageDataType message = new MessageDataType();
        message.type = 1;
        message.userAccount = me;
        message.account = bob;
        message.text = "see you";
        android.database.sqlite.SQLiteDatabase database = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
        service.sendMessage(database, message, false, null, null, null, false);
        database.close();
        // Passes once bob's message listener has received the text.
        until(() -> heard.contains("instantMessageReceived see you"));
    }

    @Test
    public void typingShowsBothWays() {
        login();
        ContactConversationActivity chat = chat();
        friend.sendText(Email.parseStr(me), "hi");
        // the text opens a switchboard on both sides; typing notices are sent once it is shown, as a text ends a notice
        until(() -> board != null && service.accounts.get(0).switchboards.containsKey(bob) && shows(chat.getWindow().getDecorView(), chat.getString(R.string.APP_LITE_TEXT)));
        // Bob's typing notice goes over the switchboard his listener captured.
        MsnControlMessage typing = new MsnControlMessage();
        typing.setTypingUser(bob);
        board.sendMessage(typing, false);
        until(() -> chat.viewHolder.statusMessageText.getText().toString().endsWith(ServiceNetworkMessaging.typingText));
        // Typing one character in my input must send a notice that bob receives with me as the
        // typing user.
        chat.viewHolder.messageInput.setText("h");
        until(() -> heard.contains("controlMessageReceived " + me));
    }

    @Test
    public void ownPresenceStatusTextAndNameReachContacts() {
        login();
        // Presence 4 on account 0 is expected to reach bob as BUSY.
        screen.updatePresence(0, 4);
        until(() -> peer(friend, me).getStatus() == MsnUserStatus.BUSY);
        screen.updateStatusText(0, "in a meeting");
        until(() -> "in a meeting".equals(peer(friend, me).getPersonalMessage()));
        service.updateAccountName("Me Myself", 0);
        until(() -> "Me Myself".equals(peer(friend, me).getDisplayName()));
        service.updateAccountName("", 0);
        until(() -> me.substring(0, me.indexOf('@')).equals(peer(friend, me).getDisplayName()));
    }

    @Test
    public void contactPictureIsStoredAsAvatar() throws Exception {
        // Pictures are fetched on a fast network only
        shadowOf((android.net.ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Opening the friends screen is what the test relies on to fetch the friend's picture.
        login();
        friends();
        File avatar = new File(Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.avatarsDirName + "1_" + bob);
        // The stored hash must equal the SHA1D of an MSN object built from the same bytes.
        until(() -> avatar.exists() && MsnObject.getInstance(bob, PICTURE).getSha1d().equals(friendRow("avatar_hash")));
        assertArrayEquals(PICTURE, java.nio.file.Files.readAllBytes(avatar.toPath()));
    }

    @Test
    public void incomingFileIsCancelled() {
        login();
        // Passes once bob is told that the transfer ended with state REFUSED.
        friend.sendFile(Email.parseStr(me), new File("photo.png"));
        until(() -> heard.contains("fileTransferFinished REFUSED"));
    }

    @Test
    public void serviceShutdownLogsOut() {
        login();
        Host.service.destroy();
        // Destroying the service must log me out, and bob must see me go OFFLINE.
        until(() -> peer(friend, me).getStatus() == MsnUserStatus.OFFLINE);
    }
}
