package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.DatabaseUtils;
import android.widget.EditText;
import com.lannera.droidengerlite.R;
import java.util.function.BooleanSupplier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jabber accounts against the local prosody (src/test/prosody), with a friend's Smack connection as the other client. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    XMPPConnection friend;
    UserProfileManagerActivity screen;
    ServiceNetworkMessaging service;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        wifi(true);
        XMPPConnection user = client("user");
        VCard card = new VCard();
        card.setField("FN", "User Name");
        card.setAvatar(PICTURE);
        card.save(user);
        user.getRoster().createEntry("friend@localhost", "Friend", null);
        user.disconnect();
        friend = client("friend");
        friend.getRoster().createEntry("user@localhost", "User", null);
        screen = Host.launch(UserProfileManagerActivity.class);
        service = screen.service;
        screen.insertAccountType("user@localhost", 7);
        Host.settle();
    }

    @After
    public void tearDown() {
        friend.disconnect();
        for (AccountTypeUser account : service.accounts)
            if (account.xmppConnection != null) account.xmppConnection.disconnect();
    }

    static XMPPConnection client(String name) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(name, "secret", "test");
        return connection;
    }

    /** The host's network: wifi on (fast enough for vCards), or none. */
    static void wifi(boolean on) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Host.settle();
        assertTrue(condition.getAsBoolean());
    }

    /** Turns on the account's connect switch and answers the password dialog that it opens. */
    void connect(String password) {
        screen.accountViews.connectSwitches[0].setChecked(true);
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtAccountToDelete)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    AccountTypeUser account() {
        return service.accounts.get(0);
    }

    String accountRow(String column) {
        return DatabaseUtils.stringForQuery(ServiceNetworkMessaging.accountDatabase.getReadableDatabase(),
                "SELECT " + column + " FROM user_profile_account WHERE account=?", new String[] { "user@localhost" });
    }

    /** J46: the account logs in through ConnectTask, its presence reaches the friend, its vCard's nickname and avatar are stored. */
    @Test
    public void jabberAccountLogsIn() {
        connect("secret");
        until(() -> account().status == 5 && friend.getRoster().getPresence("user@localhost").isAvailable());
        assertTrue(account().xmppConnection.isAuthenticated());
        assertEquals("User Name", accountRow("nickname"));
        assertEquals(new VCard() {{ setAvatar(PICTURE); }}.getAvatarHash(), accountRow("avatar_hash"));
        assertTrue(screen.accountViews.connectSwitches[0].isChecked());
    }

    /** J46: a wrong password gives the authentication result. */
    @Test
    public void wrongPasswordIsRefused() {
        connect("wrong");
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.TOAST_ERROR_CONNECTING_AUTHENTICATION), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.accountViews.connectSwitches[0].isChecked());
    }
}
