/*
 * Handles the delete button of the account deletion dialog. It dismisses the dialog fragment
 * first, then asks UserProfileManagerActivity to delete the account at the index given when the
 * listener was built.
 */
package com.lannera.droidenger;

import android.content.DialogInterface;

final class DeleteAccountConfirmListener implements DialogInterface.OnClickListener {
	
	final private DeleteAccountDialogFragment owner;
	private final int accountIndex;

	DeleteAccountConfirmListener(DeleteAccountDialogFragment owner, int accountIndex) {
		super();
		this.owner = owner;
		this.accountIndex=accountIndex;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.dismiss();
		((UserProfileManagerActivity)owner.getActivity()).confirmDeleteAccount(accountIndex);
	}
	
}
