/*
 * Shows the application-wide settings kept in the "general_preferences" file and keeps each
 * summary in step with its stored value. onCreate loads the layout and fills the summaries for the
 * display, vibration, delete-limit and sound settings. onResume registers the fragment for
 * stored-value changes and ringtone picks, onPause drops the stored-value listener and onDestroy
 * the ringtone one. Each handled change calls setResult(1) on the hosting activity.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import com.lannera.droidengerlite.R;

public final class GeneralPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// The name and mode must be set before addPreferencesFromResource, so the loaded
		// preferences read and write this file.
		final PreferenceManager manager = getPreferenceManager();
		
		// Set the shared preferences name
		manager.setSharedPreferencesName("general_preferences");
		// MODE_PRIVATE keeps the file readable by this app only.
		manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		
		// Load specific preferences for this application
    	addPreferencesFromResource(R.xml.preferences);
    	
    	// Update summary on startup
    	
    	final SharedPreferences preferences = manager.getSharedPreferences();
    	
    	ListPreference listPref = (ListPreference) findPreference("pref_key_display_messages");
    	// Stored list values are index strings, e.g. "0" shows the first entry; a missing key
    	// gives "" and Integer.valueOf throws.
    	listPref.setSummary(listPref.getEntries()[Integer.valueOf(preferences.getString("pref_key_display_messages", ""))]);
    	
    	listPref = (ListPreference) findPreference("pref_key_vibration");
    	// Same index lookup, for the vibration list.
    	listPref.setSummary(listPref.getEntries()[Integer.valueOf(preferences.getString("pref_key_vibration", ""))]);
    	
    	listPref = (ListPreference) findPreference("pref_key_vibration_scheme");
    	// Same index lookup, for the vibration scheme list.
    	listPref.setSummary(listPref.getEntries()[Integer.valueOf(preferences.getString("pref_key_vibration_scheme", ""))]);
    	
    	((NumberPickerPreference) findPreference("pref_key_delete_limit")).initBounds();
    	((NumberPickerPreference) findPreference("pref_key_delete_limit")).initValue();
    	((NumberPickerPreference) findPreference("pref_key_delete_limit")).setSummary(new StringBuilder().append(preferences.getInt("pref_key_delete_limit", 100)).append(" ").append(getResources().getString(R.string.pref_delete_limit_summary)).toString());
    	
    	final RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_key_sound");
    	
    	// When getRingtone returns null for the stored sound, the summary shows the unknown-sound
    	// text instead of a title.
    	Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), Uri.parse(preferences.getString("pref_key_sound", "")));
		if (ringtone != null) {
	    	ringtonePref.setSummary(ringtone.getTitle(getActivity().getApplicationContext()));
		} else {
	    	ringtonePref.setSummary(R.string.pre_sound_unknown);
		}
	}
	
	/**
	 * Removes the ringtone listener set in onResume before the fragment goes away.
	 */
	@Override
	public final void onDestroy() {
		((RingtonePreference) findPreference("pref_key_sound")).setOnPreferenceChangeListener(null);
		super.onDestroy();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so changes made while paused update neither
		// summaries nor the result.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Returning true lets the chosen ringtone be stored.
	 */
	@Override
	public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
		
		// Correct the summary field with the new ringtone name
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), Uri.parse((String) newValue));
		// Silence, or a sound that doesn't resolve, gives no ringtone: the summary then reads unknown.
		if (ringtone != null)
			((RingtonePreference) preference).setSummary(ringtone.getTitle(getActivity().getApplicationContext()));
		else
			preference.setSummary(R.string.pre_sound_unknown);
		
		 // Signal the activity that the preferences changed
		 getActivity().setResult(1);
		 
		 // Update the handled value
		 return true;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// Both listeners are active only while resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		((RingtonePreference) findPreference("pref_key_sound")).setOnPreferenceChangeListener(this);
	}
	
	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		// Most keys here are stored as index strings, but the delete limit is an int, default 100,
		// shown as the number, a space, then the summary text; a stored 250 gives "250 " followed
		// by that text.
		if (key.equals("pref_key_display_messages")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	// Indexes the display messages array by the stored string, so the array order must
	    	// match the list values.
	    	listPref.setSummary(getResources().getStringArray(R.array.pref_display_messages_entries)[Integer.valueOf(sharedPreferences.getString(key, ""))]);
		} else if (key.equals("pref_key_delete_limit")) {
	    	((NumberPickerPreference) findPreference(key)).setSummary(new StringBuilder()
	    		.append(sharedPreferences.getInt(key, 100))
	    		.append(" ")
	    		.append(getResources().getString(R.string.pref_delete_limit_summary))
	    		.toString());
		} else if (key.equals("pref_key_vibration")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	// Same lookup, using the vibration entries array.
	    	listPref.setSummary(getResources().getStringArray(R.array.pref_vibration_entries)[Integer.valueOf(sharedPreferences.getString(key, ""))]);
		} else if (key.equals("pref_key_vibration_scheme")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	// Same lookup, using the vibration scheme entries array; keys not matched above only
	    	// set the result.
	    	listPref.setSummary(getResources().getStringArray(R.array.pref_vibration_scheme_entries)[Integer.valueOf(sharedPreferences.getString(key, ""))]);
		}
		
		 // Signal the activity that the preferences changed
		 getActivity().setResult(1);
	}
}
