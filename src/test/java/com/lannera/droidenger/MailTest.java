package com.lannera.droidenger;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

/** E-mail sending (issue 15) through the service's own send call, to a local SMTP server whose certificate the test JVM trusts. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
    SMTPServer server;

    /** Starts an SMTP server on a free port of 127.0.0.1 that takes me@localhost / secret: smtps, or plain with STARTTLS. */
    int startServer(boolean smtps) throws Exception {
        SMTPServer.Builder b = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).requireAuth()
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((u, p, c) -> {
                    if (!u.equals("me@localhost") || !p.equals("secret")) throw new org.subethamail.smtp.auth.LoginFailedException();
                }))
                .messageHandler((context, from, to, data) -> inbox.add(data));
        server = (smtps ? b.serverSocketFactory(SSLContext.getDefault()) : b.requireTLS().startTlsSocketFactory(SSLContext.getDefault())).build();
        server.start();
        return server.getPortAllocated();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The account's own settings, then the service's addAccount as the accounts screen calls it. */
    ServiceNetworkMessaging account(int port, boolean startTls, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("19_me@localhost_preferences", 0).edit()
                .putString("pref_key_server_out_host", "127.0.0.1").putString("pref_key_server_out_port", "" + port)
                .putBoolean("pref_key_server_crypto", startTls).putString("pref_key_password", password)
                .putString("pref_key_name", "Me Sender").commit();
        ServiceNetworkMessaging service = Host.startService();
        AccountType account = new AccountType();
        account.name = "me@localhost";
        account.type = 19;
        service.addAccount(account, service.accounts.size());
        return service;
    }

    /** Stores an outgoing message and its conversation, then sends it through the service's own call; returns its stored status. */
    String send(ServiceNetworkMessaging service, String... attachments) throws Exception {
        SQLiteDatabase db = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
        MessageDataType m = new MessageDataType();
        m.type = 19;
        m.key = m.account = "you@example.org";
        m.userAccount = "me@localhost";
        m.object = "Hello";
        m.text = "Body text";
        m.mediaPaths = new ArrayList<>();
        for (String a : attachments) {
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), a);
            try (FileWriter w = new FileWriter(f)) { w.write("data of " + a); }
            m.mediaPaths.add(f.getPath());
        }
        m.mediaNumber = (byte) attachments.length;
        ContentValues v = new ContentValues();
        v.put("key", m.key);
        v.put("type", 19);
        v.put("message_status", "9");
        m.id = db.insert("messages_data", null, v);
        v = new ContentValues();
        v.put("key", m.key);
        v.put("last_message_id", m.id);
        db.insert("conversations_data", null, v);
        service.sendMessage(db, m, false, m.key, null, null, false);
        for (int i = 0; i < 100 && reported(service, m.id) == null; i++) Host.settle();
        return status(m.id);
    }

    /** The status intent that the service queued and broadcast for the message, or null. */
    static Intent reported(ServiceNetworkMessaging service, long id) {
        for (Object o : service.intentQueue)
            if (((Intent) o).getIntExtra("what", 0) > 1 && ((Intent) o).getLongExtra("arg1", -1) == id) return (Intent) o;
        return null;
    }

    static String status(long id) {
        try (Cursor c = ServiceNetworkMessaging.messageDatabase.getReadableDatabase().rawQuery(
                "SELECT message_status FROM messages_data WHERE id=?", new String[] {"" + id})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void mailArrivesOverSmtps() throws Exception {
        ServiceNetworkMessaging service = account(startServer(true), false, "secret");
        assertEquals("5", send(service, "a.txt", "b.txt"));
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(inbox.poll(10, TimeUnit.SECONDS)));
        assertEquals("Me Sender <me@localhost>", mail.getFrom()[0].toString());
        assertEquals("you@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Hello", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        assertEquals(3, parts.getCount());
        assertEquals("Body text", parts.getBodyPart(0).getContent());
        assertEquals("b.txt", parts.getBodyPart(2).getFileName());
        assertEquals("data of b.txt", parts.getBodyPart(2).getContent());
    }

    @Test
    public void startTlsWithWrongPasswordFails() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; ServiceNetworkMessaging service = account(startServer(false), true, "wrong");
        assertEquals("7", send(service));
    }
}
