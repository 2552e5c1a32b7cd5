/*
 * Shows the account import dialog from ImportAccountsDialogFragment.createInstance, tagged
 * IMPORT_ACCOUNTS_DIALOG, in the activity's support fragment manager on each click.
 */
package com.lannera.droidenger;

import android.support.v4.app.DialogFragment;
import android.view.View;

final class ImportAccountsClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	ImportAccountsClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		DialogFragment importFragment = ImportAccountsDialogFragment.createInstance();
		importFragment.show(activity.getSupportFragmentManager(), "IMPORT_ACCOUNTS_DIALOG");
	}
}
