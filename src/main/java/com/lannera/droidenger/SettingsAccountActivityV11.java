/*
 * Puts the account preferences fragment in the content area on first creation and starts with
 * result 0, so a caller that gets 0 knows nothing was changed.
 */
package com.lannera.droidenger;

import android.app.Activity;
import android.os.Bundle;

/**
 * Account settings for API 11 and later: hosts AccountPreferencesFragment, which reads the
 * "filename" and "account_type" extras of this activity's intent and sets result 1 on any change.
 */
public class SettingsAccountActivityV11 extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Nothing changed yet
		setResult(0);
		// A recreated activity gets its fragment back from the fragment manager
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new AccountPreferencesFragment()).commit();
	}
}
