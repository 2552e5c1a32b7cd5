/*
 * Puts the general preferences fragment in the content area on first creation and starts with
 * result 0, so a caller that gets 0 knows nothing was changed.
 */
package com.lannera.droidenger;

import android.app.Activity;
import android.os.Bundle;

/**
 * General settings for API 11 and later: hosts GeneralPreferencesFragment, which sets result 1 on
 * any change.
 */
public class SettingsActivityV11 extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Nothing changed yet
		setResult(0);
		// A recreated activity gets its fragment back from the fragment manager
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferencesFragment()).commit();
	}
}
