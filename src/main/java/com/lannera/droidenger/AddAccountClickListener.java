/*
 * Shows a new AddAccountDialogFragment, tagged ADD_ACCOUNT_DIALOG, in the activity's support
 * fragment manager whenever its view is clicked.
 */
package com.lannera.droidenger;

import android.support.v4.app.DialogFragment;
import android.view.View;

final class AddAccountClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	AddAccountClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		DialogFragment addFragment = AddAccountDialogFragment.newInstance();
		addFragment.show(activity.getSupportFragmentManager(), "ADD_ACCOUNT_DIALOG");
	}
}
