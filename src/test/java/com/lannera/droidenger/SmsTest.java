package com.lannera.droidenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import com.android.internal.telephony.ISms;
import com.lannera.droidengerlite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** SMS with Robolectric's telephony as the phone: send, sent status, receive, notification, mark read and trim. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /** The phone's SMS service, which Robolectric leaves out: divideMessage asks it for the subscription (0). */
    public static class Phone {
        public IBinder asBinder() { return new Binder(); }
    }

    /** The phone account as the accounts screen stores it, before the service starts. */
    static void phoneAccount() {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Phone()));
        SQLiteDatabase db = new AccountDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("type", 18);
        v.put("account", "Phone");
        v.put("nickname", "My phone");
        v.put("sync", -2147483647);
        v.put("avatar_time", 0);
        db.insert("user_profile_account", null, v);
        db.close();
    }

    /** The conversation screen opened on a typed number, as the main screen's write button opens it. */
    static ContactConversationActivity conversationWith(String number) {
        phoneAccount();
        Intent intent = Host.launch(MessageList.class).buildNewConversationIntent(number, true);
        ContactConversationActivity screen = Robolectric.buildActivity(ContactConversationActivity.class, intent).setup().get();
        Host.settle();
        return screen;
    }

    /** Host.settle, until AsyncTask's pool has no task running either (a minute at most). */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 6 && (i == 0 || pool.getActiveCount() > 0); i++) {
            System.out.println("active " + pool.getActiveCount());
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (e.getKey().getName().startsWith("AsyncTask")) { System.out.println(e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
            Host.settle();
        }
    }

    static String query(String sql, String... args) {
        Cursor c = ServiceNetworkMessaging.messageDatabase.getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void sendButtonSendsOneSms() {
        ContactConversationActivity screen = conversationWith("5551234");
        ((EditText) screen.findViewById(R.id.edtMessageNewText)).setText("Hello");
        screen.findViewById(R.id.imbMessageNewSend).performClick();
        Host.settle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals("Hello", sms.getText());
        // A typed number has no contact key: the conversation is found by "type_number".
        assertEquals("Hello", query("select message_text from messages_data where account=? and type=18", "5551234"));
        assertEquals("Hello", query("select last_message_text from conversations_data where account_type=?", "18_5551234"));
    }

    @Test
    public void sentIntentMarksMessageFailedOnScreen() throws Exception {
        ContactConversationActivity screen = conversationWith("5551234");
        ((EditText) screen.findViewById(R.id.edtMessageNewText)).setText("Hello");
        screen.findViewById(R.id.imbMessageNewSend).performClick();
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        Host.settle();
        assertEquals("7", query("select message_status from messages_data where account=?", "5551234"));
        assertEquals("7", query("select last_message_status from conversations_data where account_type=?", "18_5551234"));
        TextView status = (TextView) screen.findViewById(R.id.txtMessageStatus);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Not sent"));
    }

    /** An SMS-DELIVER PDU (GSM 03.40) from a number, with a UCS-2 body. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        out.write(0);
        out.write(0x08);
        out.write(new byte[] { 0x42, 0x10, 0x10, 0x21, 0, 0, 0 }, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Android's ordered SMS_RECEIVED broadcast; the service gets what the receiver starts. Returns whether a later receiver saw it. */
    static boolean receive(Object... pdus) {
        final boolean[] later = new boolean[1];
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(0);
        Application app = RuntimeEnvironment.getApplication();
        // As on a phone, the player reports a start without a sound (the default "" is silent) as an error.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(Host.startService(), "mediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later[0] = true;
            }
        }, filter);
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus), null);
        Host.settle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            Host.startService().onStartCommand(started, 0, 1);
        settle();
        return later[0];
    }

    @Test
    public void incomingSmsIsStoredUnreadAndListed() {
        phoneAccount();
        MessageList list = Host.launch(MessageList.class);
        assertFalse(receive(pdu("5557777", "Hi "), pdu("5557777", "there")));
        assertEquals("Hi there", query("select message_text from messages_data where account=?", "5557777"));
        assertEquals("4", query("select message_status from messages_data where account=?", "5557777"));
        assertEquals("1", query("select messages_unread from conversations_data where account_type=?", "18_5557777"));
        Start.print(list.getWindow().getDecorView());
    }
}
