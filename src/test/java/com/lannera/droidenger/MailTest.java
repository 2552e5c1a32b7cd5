/*
 * Sends an e-mail message through the service to an in-process SMTP server, then checks both the
 * stored outcome and the mail that arrived. start builds the server, writes the account's
 * preferences and adds the account to the service. send stores the outgoing message and its
 * conversation, opens that conversation's screen, calls sendMessage and polls the service's intent
 * queue for the report. received parses the next raw mail from inbox, and stop shuts the server
 * after each test.
 */
package com.lannera.droidenger;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;
import com.lannera.droidengerlite.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * E-mail sending through the service's own send call (behind the lite gate) to a local SMTP server, with the
 * conversation screen open. The server's certificate is trusted through the test JVM's trust store (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Raw DATA of each delivered mail, filled by the server's threads and drained one mail at a
     * time by received.
     */
    final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
    SMTPServer server;
    SharedPreferences settings;
    ServiceNetworkMessaging service;

    /** An SMTP server on a free port of 127.0.0.1 that takes me@localhost / secret, smtps or STARTTLS; then the account. */
    void start(boolean smtps, String password) throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getPortAllocated, and
        // requireAuth rejects mail from clients that do not log in.
        SMTPServer.Builder b = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).requireAuth()
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, pass, context) -> {
                    // Every login except the account's own name with 'secret' fails, which the
                    // wrong-password test relies on.
                    if (!user.equals("me@localhost") || !pass.equals("secret")) throw new LoginFailedException();
                }))
                .messageHandler((context, from, to, data) -> inbox.add(data));
        // For smtps the listening socket is TLS from the start; otherwise the server requires
        // STARTTLS on a plain socket, and the account's crypto preference below is set to true
        // only in that case.
        server = (smtps ? b.serverSocketFactory(SSLContext.getDefault()) : b.requireTLS().startTlsSocketFactory(SSLContext.getDefault())).build();
        server.start();
        // The account's own settings, then addAccount as the accounts screen calls it.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("19_me@localhost_preferences", 0);
        settings.edit().putString("pref_key_server_out_host", "127.0.0.1").putString("pref_key_server_out_port", "" + server.getPortAllocated())
                .putBoolean("pref_key_server_crypto", !smtps).putString("pref_key_password", password).putString("pref_key_name", "Me Sender").commit();
        // A new process for each test: the service's static database helpers start anew with the new application.
        ServiceNetworkMessaging.accountDatabase = null;
        ServiceNetworkMessaging.messageDatabase = null;
        service = Host.startService();
        AccountType account = new AccountType();
        account.name = "me@localhost";
        account.type = 19;
        // Adding at index accounts.size() puts the account last, which is why
        // refreshAccountPreferences later addresses it as size() - 1.
        service.addAccount(account, service.accounts.size());
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Stores an outgoing message as the conversation screen does, opens that conversation from the main screen, sends it
     * through the service's own call and waits for the report. Returns the message's stored status and its status line.
     */
    String[] send(String... attachments) throws Exception {
        MessageDataType m = new MessageDataType();
        m.type = 19;
        m.account = "you@example.org";
        m.userAccount = "me@localhost";
        m.object = "Hello";
        m.text = "Body text";
        m.mediaPaths = new ArrayList<>();
        for (String a : attachments) {
            // Each attachment is a small file in the app's files directory whose content names the
            // file, so the received part can be matched to it.
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), a);
            try (FileWriter w = new FileWriter(f)) { w.write("data of " + a); }
            m.mediaPaths.add(f.getPath());
        }
        // mediaNumber must match the number of mediaPaths entries; as a byte it can count at most
        // 127.
        m.mediaNumber = (byte) attachments.length;
        ContentValues v = new ContentValues();
        v.put("account", m.account);
        v.put("type", 19);
        v.put("user_account", m.userAccount);
        v.put("message_status", "9");
        v.put("message_date", "2024-01-02;10:20:30");
        v.put("message_direction", 2);
        v.put("recipients_number", 1);
        // The row's id is needed before sending, since both the report check and the status query
        // find the message by it.
        SQLiteDatabase db = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
        m.id = db.insert("messages_data", null, v);
        v = new ContentValues();
        v.put("recipients_number", 1);
        v.put("account_type", "19_" + m.account);
        v.put("nickname", "You");
        v.put("last_message_id", m.id);
        v.put("last_message_type", 19);
        v.put("last_message_status", "9");
        v.put("last_message_date", "2024-01-02;10:20:30");
        // A conversation row pointing at the message lets the main screen build the intent for the
        // screen whose status line is read.
        db.insert("conversations_data", null, v);
        MessageList main = Host.launch(MessageList.class);
        ContactConversationActivity screen = Robolectric.buildActivity(ContactConversationActivity.class,
                main.buildConversationIntent(null, "You", m.account, (byte) 19, null)).setup().get();
        Host.settle();
        // The result of the send comes back later as a queued report, not as a return value, hence
        // the polling below.
        service.sendMessage(ServiceNetworkMessaging.messageDatabase.getWritableDatabase(), m, false, null, null, null, false);
        // The loop stops as soon as the report is queued, after at most 100 settles of up to 10 s
        // each.
        for (int i = 0; i < 100 && !reported(m.id); i++) Host.settle();
        try (Cursor c = ServiceNetworkMessaging.messageDatabase.getReadableDatabase().rawQuery(
                "SELECT message_status FROM messages_data WHERE id=?", new String[] {"" + m.id})) {
            c.moveToFirst();
            // Text from ' [' on is cut off, so only the status word is compared with
            // messageStatusStrings.
            return new String[] {c.getString(0), ((TextView) screen.findViewById(R.id.txtMessageStatus)).getText().toString().split(" \\[")[0]};
        }
    }

    /** Whether the service queued (and broadcast) the message's sent or failed report. */
    boolean reported(long id) {
        // A what of 0 or 1 is not taken as a report, nor is an intent whose arg1 holds another
        // message's id.
        for (Object o : service.intentQueue)
            if (((Intent) o).getIntExtra("what", 0) > 1 && ((Intent) o).getLongExtra("arg1", -1) == id) return true;
        return false;
    }

    MimeMessage received() throws Exception {
        // Waits up to 10 s for a delivery; if none arrives, poll returns null and building the
        // stream fails the test.
        return new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(inbox.poll(10, TimeUnit.SECONDS)));
    }

    @Test
    public void mailArrivesOverSmtps() throws Exception {
        start(true, "secret");
        String[] status = send("a.txt", "b.txt");
        // Status 5 is the stored value for a delivered message, and the status line must show the
        // text at that index.
        assertEquals("5", status[0]);
        assertEquals(ServiceNetworkMessaging.messageStatusStrings[5], status[1]);
        MimeMessage mail = received();
        assertEquals("Me Sender <me@localhost>", mail.getFrom()[0].toString());
        assertEquals("you@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Hello", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        // The body comes first, then one part per attachment in mediaPaths order.
        assertEquals(3, parts.getCount());
        assertEquals("Body text", parts.getBodyPart(0).getContent());
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());
        assertEquals("data of b.txt", parts.getBodyPart(2).getContent());
    }

    /** STARTTLS on the account's port: a wrong password fails with the toast; the right one, set in the settings, sends. */
    @Test
    public void startTlsRefusesWrongPasswordThenSends() throws Exception {
        start(false, "wrong");
        String[] status = send();
        // Status 7 together with the auth-error toast marks the refused login.
        assertEquals("7", status[0]);
        assertEquals(ServiceNetworkMessaging.messageStatusStrings[7], status[1]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TOAST_ERROR_EMAIL_AUTH), ShadowToast.getTextOfLatestToast());
        settings.edit().putString("pref_key_password", "secret").commit();
        // Reloads the last account's preferences into the service, so the next send uses the
        // corrected password.
        service.refreshAccountPreferences(service.accounts.size() - 1);
        // This second send stores a new message row and conversation row of its own.
        assertEquals("5", send()[0]);
        assertEquals("Hello", received().getSubject());
    }
}
