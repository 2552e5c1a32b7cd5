/*
 * Shows the contact import dialog from ImportContactsDialogFragment.createInstance, tagged
 * IMPORT_CONTACTS_DIALOG, in the activity's support fragment manager on each click.
 */
package com.lannera.droidenger;

import android.support.v4.app.DialogFragment;
import android.view.View;

final class ImportContactsClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	ImportContactsClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		DialogFragment importFragment = ImportContactsDialogFragment.createInstance();
		importFragment.show(activity.getSupportFragmentManager(), "IMPORT_CONTACTS_DIALOG");
	}
}
