package com.lannera.droidenger;

import android.content.DialogInterface;

final class ConfirmOkClickListener implements DialogInterface.OnClickListener {
	final ImportContactsDialogFragment owner;

	ConfirmOkClickListener(ImportContactsDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The object from owner.getActivity() must be a UserProfileManagerActivity, or the cast throws.
		owner.dismiss();
		((UserProfileManagerActivity) owner.getActivity()).importContacts();
	}
}
