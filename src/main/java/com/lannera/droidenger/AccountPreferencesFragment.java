/*
 * Shows one account's settings from the SharedPreferences file named in the launching intent, and
 * keeps each summary line in step with the stored value. onCreate picks the layout by account type
 * and fills the summaries. onResume registers the fragment for stored-value changes and ringtone
 * picks, onPause drops the stored-value listener and onDestroy the ringtone one. Each handled
 * change calls setResult(1) on the hosting activity.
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

public final class AccountPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// Expects extras with "account_type" and "filename"; with no extras params is null and the
		// next line throws.
		Bundle params = getActivity().getIntent().getExtras();
		byte type = params.getByte("account_type");
		String fileName = params.getString("filename");
		
		final PreferenceManager manager = getPreferenceManager();
		
		// Set the shared preferences name from the launching intent
		manager.setSharedPreferencesName(fileName);
		// MODE_PRIVATE keeps the file readable by this app only.
		manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		
		// Load specific preferences for this account type
    	if (type == 19) {
    		// Account type 19 loads its own layout; every other type shares the general account
    		// layout.
    		addPreferencesFromResource(R.xml.preferences_account_email);
    	} else {
        	addPreferencesFromResource(R.xml.preferences_account);
    	}
    	
    	// Update summary on startup
    	
    	final SharedPreferences preferences = manager.getSharedPreferences();
    	
    	//Read custom vibration preference
    	ListPreference listPref = (ListPreference) findPreference("pref_key_vibration");
    	// List values are stored as index strings, so a stored "2" shows the third entry; the key
    	// must hold a number, since "" makes Integer.valueOf throw.
    	listPref.setSummary(listPref.getEntries()[Integer.valueOf(preferences.getString("pref_key_vibration", ""))]);
    	
    	listPref = (ListPreference) findPreference("pref_key_vibration_scheme");
    	// Same index lookup as above, for the vibration scheme list.
    	listPref.setSummary(listPref.getEntries()[Integer.valueOf(preferences.getString("pref_key_vibration_scheme", ""))]);
    	
    	//Check if the stored ringtone still exists

    	final RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_key_sound");
    	
    	// When getRingtone returns null for the stored sound, the summary falls back to the
    	// unknown-sound text below.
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
		// Both listeners are active only while resumed; a stored change then reaches
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		((RingtonePreference) findPreference("pref_key_sound")).setOnPreferenceChangeListener(this);
	}
	
	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		// Summaries here come from resource arrays indexed by the stored string, e.g. "1" picks
		// the second entry; keys not matched below only set the result.
		if (key.equals("pref_key_vibration")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	// Uses the vibration entries array rather than getEntries, so the array must hold the
	    	// same order as the list.
	    	listPref.setSummary(getResources().getStringArray(R.array.pref_vibration_entries)[Integer.valueOf(sharedPreferences.getString(key, ""))]);
		} else if (key.equals("pref_key_vibration_scheme")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	// Same lookup, using the vibration scheme entries array.
	    	listPref.setSummary(getResources().getStringArray(R.array.pref_vibration_scheme_entries)[Integer.valueOf(sharedPreferences.getString(key, ""))]);
		}
		
		 // Signal the activity that the preferences changed
		 getActivity().setResult(1);
	}
}
