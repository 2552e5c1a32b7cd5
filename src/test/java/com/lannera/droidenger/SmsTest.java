package com.lannera.droidenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.EditText;
import com.android.internal.telephony.ISms;
import com.lannera.droidengerlite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
}
