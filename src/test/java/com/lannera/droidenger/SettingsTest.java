/*
 * Checks the general settings from the main screen through to the service. The settings screen is
 * opened from the main screen's popup menu, and its preferences are changed through the fragment,
 * the number picker included. The result goes back to the main screen, and then the started
 * service's generalSettings and the stored preferences are compared with what was chosen. A second
 * test checks that accounts stored before start get their default settings files.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.PopupMenu;
import com.lannera.droidengerlite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The general settings: opened from the main screen's menu, saved, and applied by the service on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void generalSettingsAreAppliedOnReturn() {
        MessageList main = Host.launch(MessageList.class);
        // The menu button opens a popup. Its click listener is then called directly with the
        // settings item, as a tap on that item would.
        main.findViewById(R.id.imbConversationsMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_settings));
        // The intent the main screen started; it is reused below to deliver the result.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivityV11.class, intent).setup().get();
        // The preferences fragment is looked up by the content container the settings screen
        // places it in.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference("pref_key_show_tips")).setChecked(false);
        ((CheckBoxPreference) fragment.findPreference("pref_key_sms_split")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("pref_key_sms_forward")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("pref_key_sms_archive")).setChecked(true);
        ((ListPreference) fragment.findPreference("pref_key_vibration_scheme")).setValueIndex(1);
        ((ListPreference) fragment.findPreference("pref_key_display_messages")).setValueIndex(1);
        // A list preference shows its chosen entry as its summary, here entry 1.
        assertEquals(settings.getResources().getStringArray(R.array.pref_display_messages_entries)[1],
                fragment.findPreference("pref_key_display_messages").getSummary());
        // The delete limit through its number picker
        DialogPreference limit = (DialogPreference) fragment.findPreference("pref_key_delete_limit");
        // The summary is the number followed by a space and this text. It reads "100 …" before any
        // change is made.
        String summary = " " + settings.getString(R.string.pref_delete_limit_summary);
        assertEquals("100" + summary, limit.getSummary());
        // Opens the number picker dialog. The picker is set to 250 and the positive button is
        // pressed.
        AccountsTest.clickPreference(fragment, "pref_key_delete_limit");
        ((NumberPickerPreference) limit).picker.setValue(250);
        ((AlertDialog) limit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The summary follows the value from the dialog.
        assertEquals("250" + summary, limit.getSummary());
        settings.finish();

        // Hands the settings screen's result code back to the main screen, as returning from it
        // would.
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        ServiceNetworkMessaging service = Host.startService();
        assertFalse(ServiceNetworkMessaging.shouldShowTips());
        assertTrue(service.generalSettings.sendSplit);
        // Forwarding SMS turns archiving off
        assertTrue(service.generalSettings.smsForward);
        assertFalse(service.generalSettings.smsArchive);
        // The vibration scheme at index 1 is expected to give a length of 250.
        assertEquals(250L, service.generalSettings.vibrationLength);
        // The delete limit is stored as an int and the display choice as the string "1".
        SharedPreferences stored = main.getSharedPreferences("general_preferences", 0);
        assertEquals(250, stored.getInt("pref_key_delete_limit", 100));
        assertEquals("1", stored.getString("pref_key_display_messages", "0"));
    }

    /** Accounts stored before the service starts each get their settings' defaults, the second as the first. */
    @Test
    public void storedAccountsGetTheirDefaultSettings() {
        MainScreenTest.world();
        // Each account's settings file is named after its type and account, as in
        // "18_phone_preferences". The file name doubles as the assertion message.
        for (String file : new String[] { "18_phone_preferences", "19_me@localhost_preferences" })
            assertEquals(file, "0", RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).getString("pref_key_vibration", null));
    }
}
