package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Button handler that only calls the owner's dismiss() and nothing else.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
	final ImportContactsDialogFragment owner;

	DismissClickListener(ImportContactsDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.dismiss();
	}
}
