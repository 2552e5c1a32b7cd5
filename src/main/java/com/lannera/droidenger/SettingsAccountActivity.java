/*
 * Shows and edits the settings of one account, stored in a shared-preferences file whose name
 * comes from the launching intent. The byte extra account_type picks the preference layout: 19
 * gets the e-mail screen and any other value the common one. Summaries for the two vibration lists
 * and the sound are filled in once in onCreate. They are then kept current by the
 * shared-preference listener, active between onResume and onPause, and by the ringtone change
 * listener. The activity result starts at 0 and becomes 1 after any change, so the caller can tell
 * whether anything was edited.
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

public class SettingsAccountActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The intent must carry both the account_type and filename extras, because every later
		// step reads that preference file.
		Bundle intentExtras = getIntent().getExtras();
		byte accountType = intentExtras.getByte("account_type");
		
		String fileName = intentExtras.getString("filename");
		// The name is set before the XML is inflated, so the preferences read and write this
		// account's file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(fileName);
		
		// Type 19 accounts use the e-mail preferences
		if(accountType == 19)
			addPreferencesFromResource(R.xml.preferences_account_email);
		else
			addPreferencesFromResource(R.xml.preferences_account);
		
		SharedPreferences settings = getSharedPreferences(fileName, MODE_PRIVATE);
		
		ListPreference listPref = (ListPreference) findPreference("pref_key_vibration");
		CharSequence[] entries = listPref.getEntries();
		// Each list value is stored as a numeric string used as an index into the entries. For
		// example, "2" shows entries[2]. An empty or missing value makes Integer.valueOf throw, so
		// the file must already hold these keys.
		int index = Integer.valueOf(settings.getString("pref_key_vibration", ""));
		listPref.setSummary(entries[index]);
		
		listPref = (ListPreference) findPreference("pref_key_vibration_scheme");
		entries = listPref.getEntries();
		index = Integer.valueOf(settings.getString("pref_key_vibration_scheme", ""));
		listPref.setSummary(entries[index]);
		
		RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_key_sound");
        String uri = settings.getString("pref_key_sound", "");
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(uri));
		
        // When getRingtone returns null, the summary falls back to the unknown-sound string.
        if (ringtone != null)
        	ringtonePref.setSummary(ringtone.getTitle(getApplicationContext()));
        else
        	ringtonePref.setSummary(R.string.pre_sound_unknown);
        
        // Nothing changed yet
 		setResult(0);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here matches the registration in onResume, so summaries refresh only while
		// the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// The cast to RingtonePreference relies on onResume attaching this listener only to the
		// sound preference. newValue is the chosen sound's URI string.
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse((String) newValue));
		RingtonePreference ringtonePref = (RingtonePreference) preference;
		// Silence, or a sound that doesn't resolve, gives no ringtone, as in onCreate.
		if (ringtone != null)
			ringtonePref.setSummary(ringtone.getTitle(this));
		else
			ringtonePref.setSummary(R.string.pre_sound_unknown);
		// Returning true lets the preference store the new value. Result 1 reports that a setting
		// changed.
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
		if(key.equals("pref_key_vibration"))
		{
			ListPreference listPref = (ListPreference) findPreference(key);
			// Entries come from the array resource, and the stored index must lie within it.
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
		
		// Any changed key sets result 1, including keys whose summary is not refreshed here.
		setResult(1);
	}
}
