/*
 * Shows and edits the app-wide settings kept in the general_preferences file. onCreate fills the
 * summaries of the message-display list, both vibration lists, the delete-limit number picker and
 * the sound. After that, onSharedPreferenceChanged refreshes the summary of whichever of these
 * keys changed, and onPreferenceChange refreshes the sound summary. The shared-preference listener
 * is active only between onResume and onPause. The sound listener is attached in each onResume and
 * removed in onDestroy. The activity result starts at 0 and becomes 1 after any change.
 */
package com.lannera.droidenger;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;

import com.lannera.droidengerlite.R;

public class SettingsActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Fixing the name before inflating the XML makes every preference on this screen use the
		// same file that is read just below.
		getPreferenceManager().setSharedPreferencesName("general_preferences");
		
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences settings = getSharedPreferences("general_preferences", MODE_PRIVATE);
		
		ListPreference listPref = (ListPreference) findPreference("pref_key_display_messages");
		CharSequence[] entries = listPref.getEntries();
		// List values are numeric strings used as entry indexes. For example, "1" shows
		// entries[1]. An empty or missing value makes Integer.valueOf throw.
		int index = Integer.valueOf(settings.getString("pref_key_display_messages", ""));
		listPref.setSummary(entries[index]);

		listPref = (ListPreference) findPreference("pref_key_vibration");
		entries = listPref.getEntries();
		index = Integer.valueOf(settings.getString("pref_key_vibration", ""));
		listPref.setSummary(entries[index]);
		
		listPref = (ListPreference) findPreference("pref_key_vibration_scheme");
		entries = listPref.getEntries();
		index = Integer.valueOf(settings.getString("pref_key_vibration_scheme", ""));
		listPref.setSummary(entries[index]);

		NumberPickerPreference numberPref = (NumberPickerPreference) findPreference("pref_key_delete_limit");
		// initBounds runs before initValue, and both run before the summary is built.
		numberPref.initBounds();
		numberPref.initValue();
		// The delete limit is stored as an int, unlike the list values, and defaults to 100. A
		// stored 250 shows "250 " followed by the summary string.
		String intValue = Integer.toString(settings.getInt("pref_key_delete_limit", 100));
		String summary = getResources().getString(R.string.pref_delete_limit_summary);
		numberPref.setSummary(intValue + " " + summary);
		
		RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_key_sound");
		String uri = settings.getString("pref_key_sound", "");
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(uri));
		
        // A null ringtone gives the unknown-sound summary.
        if (ringtone != null)
        	ringtonePref.setSummary(ringtone.getTitle(getApplicationContext()));
        else
        	ringtonePref.setSummary(R.string.pre_sound_unknown);
        
        // Nothing changed yet
 		setResult(0);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy()
	{
		// Unset preference change listener
		RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_key_sound");
		// The sound listener is removed here and reattached in each onResume, so it does not keep
		// pointing at this activity after it is destroyed.
		ringtonePref.setOnPreferenceChangeListener(null);
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause()
	{
		super.onPause();
		// This pairs with the registration in onResume.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// newValue is the chosen sound's URI string. The cast relies on this listener being
		// attached only to the sound preference.
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse((String) newValue));
		RingtonePreference ringtonePref = (RingtonePreference) preference;
		// Silence, or a sound that doesn't resolve, gives no ringtone, as in onCreate.
		if (ringtone != null)
			ringtonePref.setSummary(ringtone.getTitle(this));
		else
			ringtonePref.setSummary(R.string.pre_sound_unknown);
		// Returning true lets the new value be stored. Result 1 reports a change.
		setResult(1);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_key_sound");
        ringtonePref.setOnPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if(key.equals("pref_key_display_messages"))
		{
			ListPreference listPref = (ListPreference) findPreference(key);
			CharSequence[] entries = getResources().getStringArray(R.array.pref_display_messages_entries);
			int index = Integer.valueOf(sharedPreferences.getString(key, ""));
			listPref.setSummary(entries[index]);
		}
		else if(key.equals("pref_key_delete_limit"))
		{
			NumberPickerPreference numberPref = (NumberPickerPreference) findPreference(key);
			// The same default of 100 as in onCreate keeps the two summaries consistent when the
			// key is absent.
			String intValue = Integer.toString(sharedPreferences.getInt(key, 100));
			String summary = getResources().getString(R.string.pref_delete_limit_summary);
			numberPref.setSummary(intValue + " " + summary);
		}
		else if(key.equals("pref_key_vibration"))
		{
			ListPreference listPref = (ListPreference) findPreference(key);
			CharSequence[] entries = getResources().getStringArray(R.array.pref_vibration_entries);
			int index = Integer.valueOf(sharedPreferences.getString(key, ""));
			listPref.setSummary(entries[index]);
		}
		else if(key.equals("pref_key_vibration_scheme"))
		{
			ListPreference listPref = (ListPreference) findPreference(key);
			CharSequence[] entries = getResources().getStringArray(R.array.pref_vibration_scheme_entries);
			int index = Integer.valueOf(sharedPreferences.getString(key, ""));
			listPref.setSummary(entries[index]);
		}
		
		// Any changed key, handled above or not, sets result 1.
		setResult(1);
	}
}
