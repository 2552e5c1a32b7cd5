/*
 * Tests SMS on the phone account, with Robolectric's SmsManager shadow standing in for the radio.
 * phoneService stores the phone account, registers a minimal ISms binder and starts the service.
 * Sends are read back from the shadow's last sent parameters, and their sent intents are fired by
 * hand to report results. Incoming messages are built as raw PDUs and sent as an ordered
 * SMS_RECEIVED broadcast. receive then passes every service start that the broadcast caused to the
 * service and waits for its background work. The message and conversation tables, notifications
 * and screens are then compared with what should result.
 */
package com.lannera.droidenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;
import com.android.internal.telephony.ISms;
import com.lannera.droidengerlite.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** SMS with Robolectric's telephony as the phone: send, sent status, receive, notification, leaving, boot. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * 200 characters of 'x', which the tests expect to be divided into two parts.
     */
    static final String LONG = new String(new char[200]).replace('\0', 'x');

    /** The phone's SMS service, which Robolectric leaves out: divideMessage asks it for the subscription (0). */
    public static class Phone {
        /**
         * The delegating proxy registered as "isms" sends asBinder here and gets a new Binder
         * back.
         */
        public IBinder asBinder() { return new Binder(); }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Booleans are stored with putBoolean and everything else is cast to Integer. commit writes at
     * once, so a service that reloads right afterwards reads the new value.
     */
    static void prefs(String key, Object value) {
        if (value instanceof Boolean) app().getSharedPreferences("general_preferences", 0).edit().putBoolean(key, (Boolean) value).commit();
        else app().getSharedPreferences("general_preferences", 0).edit().putInt(key, (Integer) value).commit();
    }

    /** The phone account as the accounts screen stores it, then the service. */
    static ServiceNetworkMessaging phoneService() {
        // Registers the SMS service before SmsManager is used, so that divideMessage can reach it.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Phone()));
        // Clears what earlier sends left in the shadow, so that a test sees only its own messages.
        // The long SMS test relies on the single-message slot being null.
        phone().clearLastSentTextMessageParams();
        phone().clearLastSentMultipartTextMessageParams();
        // The phone account row must exist before the service starts, since the service is
        // expected to pick it up at start.
        SQLiteDatabase db = new AccountDatabaseHelper(app()).getWritableDatabase();
        ContentValues v = new ContentValues();
        // Type 18 is the phone account type that the message rows and conversation keys below use.
        v.put("type", 18);
        v.put("account", "Phone");
        v.put("nickname", "My phone");
        v.put("sync", -2147483647);
        v.put("avatar_time", 0);
        db.insert("user_profile_account", null, v);
        db.close();
        ServiceNetworkMessaging service = Host.startService();
        settle();
        return service;
    }

    /** The conversation screen opened on a typed number, as the main screen's write button opens it. */
    static ContactConversationActivity conversationWith(String number) {
        phoneService();
        // The second argument is true because the conversation is opened on a typed number.
        Intent intent = Host.launch(MessageList.class).buildNewConversationIntent(number, true);
        ContactConversationActivity screen = Robolectric.buildActivity(ContactConversationActivity.class, intent).setup().get();
        Host.settle();
        ((EditText) screen.findViewById(R.id.edtMessageNewText)).setText("Hello");
        // The screen is returned once Send has been pressed, before any sent intent has been
        // fired.
        screen.findViewById(R.id.imbMessageNewSend).performClick();
        return screen;
    }

    /** Host.settle, until AsyncTask's pool runs nothing but the image cache's loader, which runs for the service's life (30 s at most). */
    static void settle() {
        // The image cache's loader stays active for the service's whole life, so an active count
        // of 1 counts as idle.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        // do/while settles at least once, even when the pool is already idle.
        do Host.settle(); while (pool.getActiveCount() > 1 && System.currentTimeMillis() < end);
    }

    /**
     * Returns the first column of the first row, or null when there are no rows. The cursor is
     * closed, but the shared database is left open.
     */
    static String query(String sql, String... args) {
        Cursor c = ServiceNetworkMessaging.messageDatabase.getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static ShadowSmsManager phone() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void sendButtonSendsOneSms() {
        conversationWith("5551234");
        ShadowSmsManager.TextSmsParams sms = phone().getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals("Hello", sms.getText());
        // A typed number has no contact key: the conversation is found by "type_number".
        assertEquals("9", query("select message_status from messages_data where account=? and type=18 and message_text='Hello'", "5551234"));
        // The conversation key is the type, "_" and the number.
        assertEquals("Hello", query("select last_message_text from conversations_data where account_type=?", "18_5551234"));
    }

    @Test
    public void failedSentIntentMarksMessageNotSentOnScreen() throws Exception {
        ContactConversationActivity screen = conversationWith("5551234");
        // Fires the stored sent intent with a no-service error, as the radio would report a failed
        // send.
        phone().getLastSentTextMessageParams().getSentIntent().send(app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        Host.settle();
        assertEquals("7", query("select message_status from messages_data where account=?", "5551234"));
        assertEquals("7", query("select last_message_status from conversations_data where account_type=?", "18_5551234"));
        String status = ((TextView) screen.findViewById(R.id.txtMessageStatus)).getText().toString();
        assertTrue(status, status.startsWith("Not sent"));
    }

    /** The service's send of a stored message, as the conversation screen calls it. */
    static long send(ServiceNetworkMessaging service, String text) {
        // A placeholder row with status "9" supplies the id, so the test can read back the status
        // that sendMessage later writes to that row.
        SQLiteDatabase db = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("account", "5551234");
        row.put("message_status", "9");
        MessageDataType message = new MessageDataType();
        message.id = db.insert("messages_data", null, row);
        message.type = 18;
        message.account = "5551234";
        message.text = text;
        service.sendMessage(db, message, false, null, null, null, false);
        return message.id;
    }

    @Test
    public void longSmsGoesInPartsOrNumberedWithSplit() {
        ServiceNetworkMessaging service = phoneService();
        // Without splitting, the 200 characters go out as one multipart send of 2 parts, and no
        // single SMS is sent.
        send(service, LONG);
        assertEquals(2, phone().getLastSentMultipartTextMessageParams().getParts().size());
        assertNull(phone().getLastSentTextMessageParams());
        prefs("pref_key_sms_split", true);
        service.loadGeneralSettings();
        send(service, LONG);
        // With splitting enabled and the settings reloaded, each part goes out as its own SMS with
        // a counter, and the last one ends in "(2/2)".
        assertTrue(phone().getLastSentTextMessageParams().getText().endsWith("x(2/2)"));
    }

    @Test
    public void partsAreSentWhenAllAreAndFailedWhenOneFails() throws Exception {
        ServiceNetworkMessaging service = phoneService();
        // The first message gets a failed part 0 and an OK part 1, which must leave it at 7. The
        // second gets OK on every part, which must leave it at 5.
        long failed = send(service, LONG);
        List<android.app.PendingIntent> sent = phone().getLastSentMultipartTextMessageParams().getSentIntents();
        sent.get(0).send(app(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        sent.get(1).send(app(), Activity.RESULT_OK, null);
        long ok = send(service, LONG);
        for (android.app.PendingIntent part : phone().getLastSentMultipartTextMessageParams().getSentIntents())
            part.send(app(), Activity.RESULT_OK, null);
        Host.settle();
        assertEquals("7", query("select message_status from messages_data where id=" + failed));
        assertEquals("5", query("select message_status from messages_data where id=" + ok));
    }

    /**
     * Advances with every PDU, so each message gets a later timestamp.
     */
    static int minute;

    /** An SMS-DELIVER PDU (GSM 03.40) from a number, with a UCS-2 body, each a minute after the last. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not bytes: "5557777" gives 7.
        out.write(from.length());
        out.write(0x81);
        // An odd number of digits is padded with 'F' so that they pair up.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        out.write(0);
        out.write(0x08);
        // Only one nibble changes, taking the value minute % 10 (shifted left by 4). Timestamps
        // therefore repeat after 10 messages.
        out.write(new byte[] { 0x42, 0x10, 0x10, 0x21, (byte) (minute++ % 10 << 4), 0, 0 }, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is the body's byte count in UTF-16BE, so "Hi " gives 6.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Android's ordered SMS_RECEIVED broadcast. Returns whether a later receiver saw it. */
    static boolean broadcast(Object... pdus) {
        // An array, so that the anonymous receiver can set the flag.
        final boolean[] later = new boolean[1];
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The receiver at priority 0 runs only after higher-priority receivers, and it never sees
        // the broadcast if one of them aborts it.
        filter.setPriority(0);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later[0] = true;
            }
        };
        app().registerReceiver(receiver, filter);
        // The "pdus" extra carries the raw PDUs as an Object array, each element a byte array.
        app().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus), null);
        Host.settle();
        // Unregistered so that later broadcasts in the same test do not set a stale flag.
        app().unregisterReceiver(receiver);
        return later[0];
    }

    /** The broadcast, then the service gets what the receiver starts. */
    static boolean receive(Object... pdus) {
        boolean later = broadcast(pdus);
        Intent started;
        // Robolectric only records startService, so each recorded start is delivered by hand, in
        // order, to the service returned by Host.startService.
        while ((started = shadowOf(app()).getNextStartedService()) != null)
            Host.startService().onStartCommand(started, 0, 1);
        settle();
        return later;
    }

    @Test
    public void incomingSmsIsStoredUnreadAndListed() {
        phoneService();
        MessageList list = Host.launch(MessageList.class);
        // Both PDUs come from one number and are joined as "Hi " + "there". The broadcast must not
        // reach later receivers, and the message is stored with status 4 and counted as 1 on the
        // list.
        assertFalse(receive(pdu("5557777", "Hi "), pdu("5557777", "there")));
        assertEquals("Hi there", query("select message_text from messages_data where account=?", "5557777"));
        assertEquals("4", query("select message_status from messages_data where account=?", "5557777"));
        assertEquals("[1]", ((TextView) list.findViewById(R.id.txtMessageNumber)).getText().toString());
        assertEquals("Hi there", ((TextView) list.findViewById(R.id.txtMessageText)).getText().toString());
    }

    @Test
    public void receiverNeedsPhoneAccountAndLetsSmsOnWithForwarding() {
        // With no phone account, the broadcast passes through, no "sms_pref_pres" file is written
        // and no service is started.
        assertTrue(broadcast(pdu("5557777", "Hi")));
        assertFalse(new File(app().getFilesDir(), "sms_pref_pres").exists());
        assertNull(shadowOf(app()).peekNextStartedService());
        phoneService();
        prefs("pref_key_sms_forward", true);
        // With forwarding on, the message is stored and the broadcast still reaches later
        // receivers.
        assertTrue(receive(pdu("5557777", "Hi")));
        assertEquals("Hi", query("select message_text from messages_data"));
    }

    static Notification notification() {
        // The SMS notification is looked up under id 1.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static Intent target(Notification notification) {
        // The content intent may hold a stack of intents, and the last one is the screen that
        // opens.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void notificationNamesSenderAndOpensItsConversationOrTheList() {
        // Ann is in the phone book with the first sender's number.
        ContentValues v = new ContentValues();
        // The lookup key is expected again as the notification's "contact_data" extra.
        v.put("display_name", "Ann");
        v.put("lookup", "ann-key");
        long ann = Long.parseLong(Host.contacts().insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        v.put("contact_id", ann);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", "5557777");
        Host.contacts().insert(ContactsContract.Data.CONTENT_URI, v);
        phoneService();
        receive(pdu("5557777", "Hi"));
        Notification one = notification();
        assertEquals("New message", shadowOf(one).getContentTitle());
        assertEquals("From Ann Using Sms", shadowOf(one).getContentText());
        assertEquals(ContactConversationActivity.class.getName(), target(one).getComponent().getClassName());
        assertEquals("ann-key", target(one).getStringExtra("contact_data"));
        // A second sender changes the notification to a count, and it then opens the message list
        // instead of a conversation.
        receive(pdu("5558888", "Hello"));
        Notification two = notification();
        assertEquals("2 new messages", shadowOf(two).getContentTitle());
        assertEquals("From 2 contacts Using Sms", shadowOf(two).getContentText());
        assertEquals(MessageList.class.getName(), target(two).getComponent().getClassName());
    }

    @Test
    public void leavingConversationMarksReadAndTrimsToLimit() {
        phoneService();
        prefs("pref_key_auto_delete", true);
        prefs("pref_key_delete_limit", 2);
        // "one" and an empty part are joined into one message, so three messages from one number
        // are stored.
        receive(pdu("5557777", "one"), pdu("5557777", ""));
        receive(pdu("5557777", "two"));
        receive(pdu("5557777", "three"));
        ActivityController<ContactConversationActivity> screen =
                Robolectric.buildActivity(ContactConversationActivity.class, target(notification())).setup();
        settle();
        // The first back closes the account tip, the next leaves.
        for (int i = 0; i < 3 && !screen.get().isFinishing(); i++) screen.get().onBackPressed();
        // The screen's lifecycle is run to destroy, which is where the read marking and trimming
        // are expected to happen.
        screen.pause().stop().destroy();
        settle();
        // With a limit of 2 the oldest message is deleted. "two" and "three" remain with status 2,
        // and the conversation shows no unread messages.
        assertEquals("2", query("select count(*) from messages_data"));
        assertEquals("2", query("select count(*) from messages_data where message_status='2' and message_text in ('two', 'three')"));
        assertEquals("0", query("select messages_unread from conversations_data"));
    }

    @Test
    public void bootStartsService() {
        // Only the broadcast is sent; the service start it causes is taken from the recorded
        // starts.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ServiceNetworkMessaging.class.getName(), started.getComponent().getClassName());
        ServiceNetworkMessaging service = Host.startService();
        // Delivering the recorded intent must mark the start as coming from boot.
        service.onStartCommand(started, 0, 1);
        assertTrue(service.bootRequested);
    }
}
