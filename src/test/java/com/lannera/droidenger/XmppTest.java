/*
 * Drives the app's accounts screen and messaging service against a local XMPP server, with a
 * second Smack connection acting as the friend who sends messages, presence and files and records
 * what arrives. setUp stores the user's vCard, makes user and friend mutual roster entries, then
 * launches the accounts screen, takes its service and inserts one account of type 7 for
 * user@localhost. Each test logs that account in and then polls with until, so server round-trips
 * finish before anything is asserted. Tests wait for account status 5 after a login and status 0
 * after a drop. tearDown disconnects the friend and destroys the service, so the next test starts
 * without a Host.service.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.lannera.droidengerlite.R;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jabber accounts against the local prosody (src/test/prosody), with a friend's Smack connection as the other client. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    /**
     * A small fixed byte array used as both vCards' avatar and as the sent file; tests compare
     * hashes and stored bytes against it, so only its exact content matters.
     */
    static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    /**
     * Logged in during setUp for the whole test and disconnected in tearDown.
     */
    XMPPConnection friend;
    /**
     * Smack's listener thread adds to this while the test thread reads it in until, hence a
     * copy-on-write list. Each entry is a message body, or for a body-less message the element
     * name of its first extension, such as "composing".
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    UserProfileManagerActivity screen;
    ServiceNetworkMessaging service;

    @Before
    public void setUp() throws Exception {
        // The shadow connectivity manager starts with a connected wifi network;
        // regainedConnectivityReconnects later switches it off and on.
        wifi(true);
        // The user logs in directly only to store a vCard on the server, which the app later reads
        // for the nickname "User Name" and the avatar hash.
        XMPPConnection user = client("user");
        VCard card = new VCard();
        card.setField("FN", "User Name");
        card.setAvatar(PICTURE);
        card.save(user);
        friend = client("friend");
        // Both sides add each other, and the wait ends only when the user's roster reports the
        // subscription as both, so the app later sees friend as a mutual contact.
        user.getRoster().createEntry("friend@localhost", "Friend", null);
        friend.getRoster().createEntry("user@localhost", "User", null);
        until(() -> user.getRoster().getEntry("friend@localhost").getType() == RosterPacket.ItemType.both);
        // This setup session ends before the app logs in, so any presence of user the friend sees
        // afterwards comes from the app.
        user.disconnect();
        // Registered after setup, so nothing sent during setup lands in heard. The
        // PacketTypeFilter admits only Message packets, so the casts in the listener hold.
        friend.addPacketListener(packet -> heard.add(((Message) packet).getBody() != null ? ((Message) packet).getBody()
                : ((Message) packet).getExtensions().iterator().next().getElementName()), new PacketTypeFilter(Message.class));
        screen = Host.launch(UserProfileManagerActivity.class);
        service = screen.service;
        // Type 7 is the same value the friend's contact row is expected to carry in
        // rosterBecomesFriendsWithPresence and the prefix of the stored avatar file name.
        screen.insertAccountType("user@localhost", 7);
        Host.settle();
    }

    /** The service's shutdown logs the account out and ends its background loader, which would otherwise hold a pool thread. */
    @After
    public void tearDown() {
        friend.disconnect();
        // The null check and reset cover tests that already destroyed the service and cleared
        // Host.service themselves.
        if (Host.service != null) Host.service.destroy();
        Host.service = null;
    }

    /**
     * Uses the resource "test", which differs from "Total Messager", the resource the app's own
     * login reports, so this session runs beside the app's.
     */
    static XMPPConnection client(String name) throws Exception {
        return client(name, "test");
    }

    static XMPPConnection client(String name, String resource) throws Exception {
        // Plain connection to port 5222 with security disabled, so no TLS negotiation is needed;
        // every test account uses the password "secret".
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(name, "secret", resource);
        return connection;
    }

    /** The host's network: wifi on (fast enough for vCards), or none. */
    static void wifi(boolean on) {
        // A null active network means no connectivity at all, not a disconnected wifi entry.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    static void until(BooleanSupplier condition) {
        // Bounded at 15000 ms of wall time; the condition is evaluated before each settle, so an
        // already true condition returns at once.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Host.settle();
        // The condition is evaluated once more here, so a timeout fails the test instead of
        // letting it continue on stale state.
        assertTrue(condition.getAsBoolean());
    }

    /** Turns on the account's connect switch and answers the password dialog that it opens. */
    void connect(String password) {
        // Checking the switch is what opens the password dialog; getLatestDialog then assumes that
        // dialog is the newest one shown.
        screen.accountViews.connectSwitches[0].setChecked(true);
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtAccountToDelete)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    AccountTypeUser account() {
        // Always index 0; googleTalkAndFacebookLogIn expects each newly inserted account to be
        // found there too.
        return service.accounts.get(0);
    }

    String accountRow(String column) {
        // The column name is concatenated into the SQL, so only literal names from these tests
        // belong here; stringForQuery throws when no row matches.
        return DatabaseUtils.stringForQuery(ServiceNetworkMessaging.accountDatabase.getReadableDatabase(),
                "SELECT " + column + " FROM user_profile_account WHERE account=?", new String[] { "user@localhost" });
    }

    /** Logs the account in as the connect dialog does, and waits for the friend on its friends list. */
    void login() {
        screen.connectAccount(true, 0, "secret");
        // Waits for three things in order of arrival: the logged-in status, the contact map being
        // built, and the friend being in it.
        until(() -> account().status == 5 && account().contactMap != null && account().contactMap.containsKey("friend@localhost"));
    }

    AccountType contact() {
        return (AccountType) account().contactMap.get("friend@localhost");
    }

    String friendRow(String column) {
        // The contact row is keyed by the friend's address plus the owning user account.
        return DatabaseUtils.stringForQuery(ServiceNetworkMessaging.accountDatabase.getReadableDatabase(),
                "SELECT " + column + " FROM im_contacts_accounts WHERE account=? AND user_account=?", new String[] { "friend@localhost", "user@localhost" });
    }

    /** The friends screen as the accounts screen's friends button opens it. */
    ContactsAccountActivity friends() {
        return Host.friends(screen);
    }

    /** The conversation with the friend, as the friends screen opens it. */
    ContactConversationActivity chat() {
        // setup() runs create, start and resume on the intent the friends screen builds for this
        // single contact.
        ContactConversationActivity chat = Robolectric.buildActivity(ContactConversationActivity.class,
                friends().buildChatIntent(new AccountType[] { contact() })).setup().get();
        Host.settle();
        return chat;
    }

    static boolean shows(View view, String text) {
        // Matches only the whole text exactly, and unlike Start.print it also searches invisible
        // views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * A null text leaves the body unset, giving a pure chat-state message; chatState must be a
     * ChatState constant name such as "composing", or valueOf throws.
     */
    void say(String text, String chatState) {
        Message message = new Message("user@localhost", Message.Type.chat);
        message.setBody(text);
        if (chatState != null) message.addExtension(new ChatStateExtension(ChatState.valueOf(chatState)));
        friend.sendPacket(message);
    }

    /** The account logs in through ConnectTask, its presence reaches the friend, its vCard's nickname and avatar are stored. */
    @Test
    public void jabberAccountLogsIn() {
        connect("secret");
        until(() -> account().status == 5 && friend.getRoster().getPresence("user@localhost").isAvailable());
        assertTrue(account().xmppConnection.isAuthenticated());
        assertEquals("User Name", accountRow("nickname"));
        // The expected hash comes from a throwaway VCard holding the same bytes, so it matches
        // however VCard computes the hash.
        assertEquals(new VCard() {{ setAvatar(PICTURE); }}.getAvatarHash(), accountRow("avatar_hash"));
        assertTrue(screen.accountViews.connectSwitches[0].isChecked());
    }

    /** A wrong password gives the authentication result. */
    @Test
    public void wrongPasswordIsRefused() {
        connect("wrong");
        // Polls for any toast, so the first toast shown after the dialog is the one whose text is
        // checked.
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.TOAST_ERROR_CONNECTING_AUTHENTICATION), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.accountViews.connectSwitches[0].isChecked());
    }

    /** Google Talk and Facebook accounts log in with their fixed server names, which the test JVM's hosts file points at this machine. */
    @Test
    public void googleTalkAndFacebookLogIn() {
        // Each pair holds an account name and its type; the second pass inserts another account
        // while the first stays.
        for (String[] account : new String[][] { { "user@gmail", "5" }, { "user@chat.facebook.com", "9" } }) {
            screen.insertAccountType(account[0], Integer.parseInt(account[1]));
            Host.settle();
            screen.connectAccount(true, 0, "secret");
            until(() -> account().status == 5 && account().xmppConnection.isAuthenticated());
            // The full address ends in the app's fixed resource "Total Messager".
            assertEquals(account[0] + "/Total Messager", account().xmppConnection.getUser());
        }
    }

    /** The roster becomes friends; the friend's presence and status text reach the friends and conversation screens. */
    @Test
    public void rosterBecomesFriendsWithPresence() {
        login();
        assertEquals("Friend", friendRow("nickname"));
        assertEquals("7", friendRow("type"));
        // Mode dnd with priority 0; the contact later reads status 4, the value updatePresence
        // also uses for dnd.
        friend.sendPacket(new Presence(Presence.Type.available, "at lunch", 0, Presence.Mode.dnd));
        // statusMap is keyed by the friend's bare address and holds a Bundle whose "status" entry
        // carries the text.
        until(() -> account().statusMap.get("friend@localhost") != null
                && "at lunch".equals(((Bundle) account().statusMap.get("friend@localhost")).getString("status")));
        // Opening the friends screen comes before reading contact(); its status fields are checked
        // only after that.
        friends();
        assertEquals(4, contact().status);
        assertEquals("at lunch", contact().statusMessage);
        ContactConversationActivity chat = chat();
        // Sent while the conversation is open, so the status line must update in place rather than
        // only when the screen is built.
        friend.sendPacket(new Presence(Presence.Type.available, "back soon", 0, Presence.Mode.away));
        until(() -> chat.viewHolder.statusMessageText.getText().toString().contains("back soon"));
    }

    /** A chat message from the other client is stored, notified and shown (as the lite text). */
    @Test
    public void incomingMessageIsStoredNotifiedAndShown() {
        login();
        ContactConversationActivity chat = chat();
        say("hi there", null);
        // The conversation shows the lite text rather than the body, while the stored row below
        // keeps the body itself.
        until(() -> shows(chat.getWindow().getDecorView(), chat.getString(R.string.APP_LITE_TEXT)));
        assertEquals("hi there", DatabaseUtils.stringForQuery(ServiceNetworkMessaging.messageDatabase.getReadableDatabase(),
                "SELECT message_text FROM messages_data WHERE account=? AND user_account=?", new String[] { "friend@localhost", "user@localhost" }));
        assertFalse(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** A message sent through the service's send call reaches the other client. */
    @Test
    public void sentMessageReachesTheFriend() throws Exception {
        login();
        MessageDataType message = new MessageDataType();
        // type matches the account's type 7; userAccount is the sending account and account the
        // recipient.
        message.type = 7;
        message.userAccount = "user@localhost";
        message.account = "friend@localhost";
        message.text = "see you";
        service.sendMessage(ServiceNetworkMessaging.messageDatabase.getWritableDatabase(), message, false, null, null, null, false);
        until(() -> heard.contains("see you"));
        // A file goes to the friend's full address
        List<String> offers = new CopyOnWriteArrayList<>();
        new FileTransferManager(friend).addFileTransferListener(request -> offers.add(request.getRequestor() + " " + request.getFileName()));
        // The same message is reused with one attached path, and the list is a mutable copy of the
        // immutable List.of.
        message.mediaNumber = 1;
        String photo = Files.write(Files.createTempFile("photo", ".png"), PICTURE).toString();
        message.mediaPaths = new java.util.ArrayList<>(List.of(photo));
        service.sendMessage(ServiceNetworkMessaging.messageDatabase.getWritableDatabase(), message, false, null, null, null, false);
        until(() -> offers.size() == 1);
        // The offer comes from the app's full address with resource "Total Messager", and its file
        // name is the whole temp-file path.
        assertEquals("user@localhost/Total Messager " + photo, offers.get(0));
    }

    /** The friend's chat state shows "is typing", and the app's own typing reaches the friend. */
    @Test
    public void typingShowsBothWays() {
        login();
        ContactConversationActivity chat = chat();
        say(null, "composing");
        until(() -> chat.viewHolder.statusMessageText.getText().toString().endsWith(ServiceNetworkMessaging.typingText));
        // Typing into the input alone, with no send, must make the app emit a composing chat
        // state, which the friend's listener records by element name.
        chat.viewHolder.messageInput.setText("h");
        until(() -> heard.contains("composing"));
    }

    /** An account saved as connected logs in again when the service starts, and a dropped connection is reconnected. */
    @Test
    public void savedAccountLogsInAtStartAndAfterADrop() throws Exception {
        login();
        // The wait below proves the shutdown really logged out before a new service starts.
        Host.service.destroy();
        until(() -> !friend.getRoster().getPresence("user@localhost").isAvailable());
        Host.service = null;
        // The new service reads the account saved as connected and logs it in without any dialog.
        service = Host.startService();
        until(() -> account().status == 5 && account().xmppConnection.isAuthenticated());
        // A second login with the app's own full address makes the server end the app's session,
        // which the app sees as a dropped connection.
        client("user", "Total Messager").disconnect();
        until(() -> account().status == 0);
        // Advances the main looper's clock by 40 s, so any reconnect posted with a delay up to
        // that runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        until(() -> account().status == 5 && friend.getRoster().getPresence("user@localhost").isAvailable());
    }

    /** Regained connectivity runs the pending reconnects at once. */
    @Test
    public void regainedConnectivityReconnects() throws Exception {
        login();
        client("user", "Total Messager").disconnect();
        until(() -> account().status == 0);
        // The drop happens first, so a reconnect is already pending when connectivity goes away
        // and comes back.
        wifi(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        wifi(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
        // No looper time is skipped here, unlike savedAccountLogsInAtStartAndAfterADrop.
        until(() -> account().status == 5);
    }

    /** The friend's vCard avatar is stored as the contact's avatar. */
    @Test
    public void contactAvatarIsStored() throws Exception {
        VCard card = new VCard();
        card.setAvatar(PICTURE);
        // Saved before login, so the vCard is already on the server when the app fetches contact
        // details.
        card.save(friend);
        login();
        friends();
        // The file name is the account type, an underscore and the friend's bare address, under
        // avatarsDirName in external storage.
        File avatar = new File(Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.avatarsDirName + "7_friend@localhost");
        // Waits for both the file and the stored hash, since the two may be written at different
        // times.
        until(() -> avatar.exists() && card.getAvatarHash().equals(friendRow("avatar_hash")));
        assertArrayEquals(PICTURE, Files.readAllBytes(avatar.toPath()));
    }

    /** An incoming file transfer is rejected. */
    @Test
    public void incomingFileIsRejected() throws Exception {
        login();
        File file = File.createTempFile("photo", ".png");
        // Addressed to the app's full address, since file offers go to one session; the sent temp
        // file is empty.
        OutgoingFileTransfer transfer = new FileTransferManager(friend).createOutgoingFileTransfer("user@localhost/Total Messager");
        transfer.sendFile(file, "photo");
        until(() -> transfer.getStatus() == FileTransfer.Status.refused);
    }

    /** Presence, status text and nickname set on the accounts screen reach the friend. */
    @Test
    public void ownPresenceStatusTextAndNameReachTheFriend() throws Exception {
        login();
        // Status 4 must appear to the friend as Mode.dnd, the same mapping
        // rosterBecomesFriendsWithPresence sees on the way in.
        screen.updatePresence(0, 4);
        until(() -> friend.getRoster().getPresence("user@localhost").getMode() == Presence.Mode.dnd);
        screen.updateStatusText(0, "in a meeting");
        until(() -> "in a meeting".equals(friend.getRoster().getPresence("user@localhost").getStatus()));
        screen.updateAccountName(0, "Me Myself");
        // Only one settle before loading, so the app must have stored the new nickname on the
        // server by the time load returns.
        Host.settle();
        VCard card = new VCard();
        card.load(friend, "user@localhost");
        assertEquals("Me Myself", card.getNickName());
    }

    /** The service's shutdown logs the account out. */
    @Test
    public void shutdownLogsOut() {
        login();
        // The friend's presence going unavailable is the only sign checked that the logout reached
        // the server.
        Host.service.destroy();
        Host.service = null;
        until(() -> !friend.getRoster().getPresence("user@localhost").isAvailable());
    }
}
